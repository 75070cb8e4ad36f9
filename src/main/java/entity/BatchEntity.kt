package entity

/**
 * One row of the BATCH_DATA table.
 */
data class BatchEntity(val id: Long, val payload: String)
