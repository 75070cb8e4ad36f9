package tables

/**
 * Columns of the USERATTRIBUTES table, in the order their indices are read.
 */
object UserAttributesTable {
    fun getColumns(): Array<String> = arrayOf("_id", "attribute_name", "attribute_value")
}
