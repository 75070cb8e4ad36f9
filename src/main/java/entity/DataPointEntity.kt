package entity

/**
 * One row of the DATAPOINTS table.
 */
data class DataPointEntity(val id: Long, val time: Long, val details: String)
