package app.cards

/**
 * Columns of the cards table, in the order their indices are read when building a card.
 */
internal val cardColumns: Array<String> = arrayOf(
    "_id",
    "card_id",
    "category",
    "campaign_state",
    "visibility_status",
    "last_updated_time",
    "campaign_payload",
    "is_pinned",
    "deletion_time",
    "is_new_card",
    "is_deleted",
    "priority",
)
