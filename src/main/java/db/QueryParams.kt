package db

/**
 * The parts of a query: the columns to read, an optional filter and an optional ordering.
 */
class QueryParams(
    val projection: Array<String>,
    val where: WhereClause?,
    val orderBy: String? = null,
)

/**
 * A selection with its ? arguments.
 */
class WhereClause(
    val selection: String,
    val selectionArgs: Array<String>?,
)
