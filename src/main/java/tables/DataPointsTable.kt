package tables

/**
 * Columns of the DATAPOINTS table, in the order their indices are read.
 */
object DataPointsTable {
    fun getColumns(): Array<String> = arrayOf("_id", "gtime", "details")
}
