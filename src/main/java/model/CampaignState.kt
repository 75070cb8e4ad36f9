package model

/**
 * How often a card was shown and whether it was clicked.
 */
data class CampaignState(val showCount: Long, val isClicked: Boolean)
