package tables

/**
 * Columns of the KEY_VALUE_STORE table, in the order their indices are read.
 */
object KeyValueStoreTable {
    fun getColumns(): Array<String> = arrayOf("_id", "key", "value", "timestamp")
}
