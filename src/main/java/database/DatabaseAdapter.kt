/*
 * Owns one SQLiteOpenHelper for one database file and exposes query, insert, update, delete and a
 * batched insert over it. The schema is built when the file is first created, from each table's
 * column list, with each column's type chosen from its name alone. Callers describe rows with
 * QueryParams or WhereClause, whose selection and ? arguments go straight to SQLite.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.cards.cardColumns
import db.QueryParams
import db.WhereClause
import tables.AttributeCacheTable
import tables.BatchDataTable
import tables.DataPointsTable
import tables.KeyValueStoreTable
import tables.UserAttributesTable

/**
 * Reads and writes the tables of one SDK instance's database.
 */
class DatabaseAdapter(context: Context, databaseName: String) {

    /**
     * onCreate runs only when the file does not exist yet; with version 1 and an empty onUpgrade,
     * an existing file keeps the tables it was first created with.
     */
    private val helper = object : SQLiteOpenHelper(context, databaseName, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTable("CARDS", cardColumns))
            db.execSQL(createTable("KEY_VALUE_STORE", KeyValueStoreTable.getColumns()))
            db.execSQL(createTable("ATTRIBUTE_CACHE", AttributeCacheTable.getColumns()))
            db.execSQL(createTable("BATCH_DATA", BatchDataTable.getColumns()))
            db.execSQL(createTable("DATAPOINTS", DataPointsTable.getColumns()))
            db.execSQL(createTable("USERATTRIBUTES", UserAttributesTable.getColumns()))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * readableDatabase opens or creates the file on first use; grouping and having are always
     * null, and the caller must close the returned cursor.
     */
    fun query(tableName: String, queryParams: QueryParams): Cursor? = helper.readableDatabase.query(
        tableName,
        queryParams.projection,
        queryParams.where?.selection,
        queryParams.where?.selectionArgs,
        null,
        null,
        queryParams.orderBy,
    )

    fun insert(tableName: String, contentValues: ContentValues): Long =
        helper.writableDatabase.insert(tableName, null, contentValues)

    fun update(tableName: String, contentValues: ContentValues, whereClause: WhereClause?): Int =
        helper.writableDatabase.update(tableName, contentValues, whereClause?.selection, whereClause?.selectionArgs)

    /**
     * A null clause becomes the selection "1", which matches every row, so delete(table, null)
     * empties the table and returns how many rows went.
     */
    fun delete(tableName: String, whereClause: WhereClause?): Int =
        helper.writableDatabase.delete(tableName, whereClause?.selection ?: "1", whereClause?.selectionArgs)

    /**
     * All inserts share one transaction: setTransactionSuccessful is reached only if no insert
     * throws, and endTransaction then commits; a thrown exception rolls back every row.
     * SQLiteDatabase.insert returns -1 on a failed row without throwing, so such a row does not
     * stop the others.
     */
    fun bulkInsert(tableName: String, contentValues: List<ContentValues>) {
        val database = helper.writableDatabase
        database.beginTransaction()
        try {
            contentValues.forEach { database.insert(tableName, null, it) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private companion object {
        // Booleans, times and numbers; every other column holds text.
        val integerColumns = setOf(
            "is_pinned", "is_new_card", "is_deleted", "priority", "last_updated_time", "deletion_time",
            "timestamp", "last_tracked_time", "gtime",
        )

        /**
         * For instance, table T with columns _id, name and gtime yields CREATE TABLE IF NOT EXISTS
         * T (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, gtime INTEGER).
         */
        fun createTable(tableName: String, columns: Array<String>): String = columns.joinToString(
            prefix = "CREATE TABLE IF NOT EXISTS $tableName (",
            postfix = ")",
        ) { column ->
            when {
                column == "_id" -> "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                column in integerColumns -> "$column INTEGER"
                else -> "$column TEXT"
            }
        }
    }
}
