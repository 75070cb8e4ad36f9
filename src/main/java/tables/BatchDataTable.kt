package tables

/**
 * Columns of the BATCH_DATA table, in the order their indices are read.
 */
object BatchDataTable {
    fun getColumns(): Array<String> = arrayOf("_id", "batch_data")
}
