package entity

/**
 * One row of the ATTRIBUTE_CACHE table: the last value tracked for an attribute.
 */
data class AttributeCacheEntity(
    val id: Long,
    val name: String,
    val value: String,
    val lastTrackedTime: Long,
    val dataType: String,
)
