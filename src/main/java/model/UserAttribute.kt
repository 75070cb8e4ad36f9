package model

/**
 * One row of the USERATTRIBUTES table.
 */
data class UserAttribute(val id: Long, val name: String, val value: String)
