package entity

/**
 * One row of the KEY_VALUE_STORE table.
 */
data class KeyValueEntity(val id: Long, val key: String, val value: String, val timeStamp: Long)
