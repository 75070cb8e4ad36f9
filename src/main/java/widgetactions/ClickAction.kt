package widgetactions

import actions.Action

/** Hands data to the activity's ClickActionListener. */
class ClickAction(val data: MutableMap<String, Any>) : Action()
