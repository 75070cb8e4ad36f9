package tables

/**
 * Columns of the ATTRIBUTE_CACHE table, in the order their indices are read.
 */
object AttributeCacheTable {
    fun getColumns(): Array<String> = arrayOf("_id", "name", "value", "last_tracked_time", "datatype")
}
