package handlers

/** Implemented by an activity that wants the data of clicked ClickActions. */
fun interface ClickActionListener {
    fun onClickAction(campaignId: String, data: Map<String, Any>)
}
