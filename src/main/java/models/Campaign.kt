package models

import enums.ContainerPosition

/** templateType is "POP_UP", "FULL_SCREEN" or "NON_INTRUSIVE". */
class Campaign(
    val campaignId: String,
    val templateType: String,
    val primaryContainer: ContainerWidget,
    val position: ContainerPosition,
)
