/*
 * Keeps string values by key in the KEY_VALUE_STORE table. put first calls get to look for a row
 * with the key, then either updates that row or inserts a new one. Every write stamps the current
 * time and stores value.toString(). Each method catches any throwable and logs it with level 1
 * instead of throwing it.
 */
package core.storage

import android.content.Context
import android.database.Cursor
import database.DatabaseAdapter
import db.QueryParams
import db.WhereClause
import entity.KeyValueEntity
import sdk.SdkInstance
import tables.KeyValueStoreTable
import utils.Utils

internal class KeyValueStore(
    private val context: Context,
    private val dbAdapter: DatabaseAdapter,
    private val sdkInstance: SdkInstance
) {
    private val tag = "Core_KeyValueStore"
    private val mapper = EntityMapper(context, sdkInstance)

    fun put(key: String, value: Any) {
        try {
            // If the lookup itself fails, get logs the error and returns null, so put falls
            // through to insert.
            val existingEntity = get(key)
            if (existingEntity != null) {
                // Keeps the existing row id and refreshes the timestamp; for example, put("a", 5)
                // on an existing "a" row stores "5".
                update(
                    KeyValueEntity(
                        existingEntity.id,
                        key,
                        value.toString(),
                        Utils.getCurrentTimeStamp()
                    )
                )
            } else {
                insert(key, value)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag put() : " }
        }
    }

    fun get(key: String): KeyValueEntity? {
        var cursor: Cursor? = null
        try {
            cursor = dbAdapter.query(
                "KEY_VALUE_STORE",
                QueryParams(
                    KeyValueStoreTable.getColumns(),
                    WhereClause("key = ? ", arrayOf(key))
                )
            )
            // Only the first matching row is mapped; with no match, a null cursor or an error, the
            // method returns null.
            if (cursor?.moveToFirst() == true) {
                return mapper.toKeyValueEntity(cursor)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag get() : " }
        } finally {
            cursor?.close()
        }
        return null
    }

    private fun insert(key: String, value: Any) {
        try {
            // The new entity carries -1 as its id.
            val contentValues = mapper.toKeyValueValues(
                KeyValueEntity(
                    -1,
                    key,
                    value.toString(),
                    Utils.getCurrentTimeStamp()
                )
            )
            dbAdapter.insert("KEY_VALUE_STORE", contentValues)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag insert() : " }
        }
    }

    private fun update(keyValueEntity: KeyValueEntity) {
        try {
            val contentValues = mapper.toKeyValueValues(keyValueEntity)
            // The update matches on the key column rather than the id, so every row with this key
            // receives the new values.
            dbAdapter.update(
                "KEY_VALUE_STORE",
                contentValues,
                WhereClause("key = ? ", arrayOf(keyValueEntity.key))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag update() : " }
        }
    }
}
