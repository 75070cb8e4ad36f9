package model

import campaign.VisibilityStatus
import org.json.JSONObject

/**
 * One row of the cards table. An id of -1 means the card has no row yet.
 */
data class CardEntity(
    val id: Long,
    val cardId: String,
    val category: String,
    val campaignState: CampaignState,
    val visibilityStatus: VisibilityStatus,
    val lastUpdatedTime: Long,
    val campaignPayload: JSONObject,
    val isPinned: Boolean,
    val deletionTime: Long,
    val isNewCard: Boolean,
    val isDeleted: Boolean,
    val priority: Int,
)
