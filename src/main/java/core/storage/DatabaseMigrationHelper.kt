/*
 * Copies the rows of five tables from one database adapter into another, one table at a time in
 * the fixed order set by migrate(). Each copy reads every row of the source table with no where
 * clause, turns each cursor row into an entity with the mapper built on the unencrypted instance,
 * and inserts the column values produced by the mapper built on the encrypted instance. All
 * logging goes through the encrypted instance's logger. Each copy catches its own errors, so a
 * failure in one table does not stop the tables after it.
 */
package core.storage

import android.content.Context
import android.database.Cursor
import database.DatabaseAdapter
import db.QueryParams
import sdk.SdkInstance
import tables.AttributeCacheTable
import tables.BatchDataTable
import tables.DataPointsTable
import tables.KeyValueStoreTable
import tables.UserAttributesTable

/**
 * Migrates unencrypted data to the encrypted database.
 */
internal class DatabaseMigrationHelper(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DatabaseAdapter,
    private val encryptedDbAdapter: DatabaseAdapter
) {
    private val tag = "Core_DatabaseMigrationHelper"
    /**
     * Reads source cursor rows; it is built from the same context as encryptedMapper and differs
     * only in the SdkInstance passed in.
     */
    private val unencryptedMapper = EntityMapper(context, unencryptedSdkInstance)
    /**
     * Turns each entity into the column values that are inserted into the encrypted database.
     */
    private val encryptedMapper = EntityMapper(context, encryptedSdkInstance)

    /**
     * Runs the copies in sequence: attribute cache, key-value store, data points, batch data, then
     * user attributes; an error in one is only logged before the next one starts.
     */
    fun migrate() {
        migrateAttributeCacheTable()
        migrateKeyValueStoreTable()
        migrateDataPointsTable()
        migrateBatchDataTable()
        migrateDeviceAttributesTable()
    }

    private fun migrateAttributeCacheTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateAttributeCacheTable() : will migrate data" }
            // A null where clause selects every row of ATTRIBUTE_CACHE; a null cursor or an empty
            // table makes the moveToFirst check false, so nothing is inserted.
            cursor = unencryptedDbAdapter.query(
                "ATTRIBUTE_CACHE",
                QueryParams(AttributeCacheTable.getColumns(), null)
            )
            if (cursor?.moveToFirst() == true) {
                // Uses do-while because moveToFirst has already placed the cursor on the first
                // row; moveToNext returns false after the last row and ends the loop.
                do {
                    val attributeCache = unencryptedMapper.toAttributeCacheEntity(cursor)
                    encryptedDbAdapter.insert(
                        "ATTRIBUTE_CACHE",
                        encryptedMapper.toAttributeCacheValues(attributeCache)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateAttributeCacheTable() : migration completed" }
        } catch (e: Throwable) {
            // Any throwable from the query, the mappers or an insert ends this table's copy; rows
            // inserted before it stay in the encrypted database and the remaining rows are not
            // copied.
            encryptedSdkInstance.logger.log(1, e) { "$tag migrateAttributeCacheTable() : " }
        } finally {
            encryptedSdkInstance.logger.log { "$tag migrateAttributeCacheTable() : Closing cursor" }
            // Runs on success and on failure, so the source cursor is released even when the copy
            // stops early.
            cursor?.close()
        }
    }

    private fun migrateBatchDataTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateBatchDataTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                "BATCH_DATA",
                QueryParams(BatchDataTable.getColumns(), null)
            )
            if (cursor?.moveToFirst() == true) {
                do {
                    // Follows the same per-row pattern as the attribute cache copy, applied to
                    // BATCH_DATA.
                    val batchEntity = unencryptedMapper.toBatchEntity(cursor)
                    encryptedDbAdapter.insert(
                        "BATCH_DATA",
                        encryptedMapper.toBatchValues(batchEntity)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateBatchDataTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(1, e) { "$tag migrateBatchDataTable() : " }
        } finally {
            cursor?.close()
        }
    }

    private fun migrateDataPointsTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateDataPointsTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                "DATAPOINTS",
                QueryParams(DataPointsTable.getColumns(), null)
            )
            if (cursor?.moveToFirst() == true) {
                do {
                    // Each DATAPOINTS row goes through toDataPointEntity and then
                    // toDataPointValues.
                    val dataPointEntity = unencryptedMapper.toDataPointEntity(cursor)
                    encryptedDbAdapter.insert(
                        "DATAPOINTS",
                        encryptedMapper.toDataPointValues(dataPointEntity)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateDataPointsTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(1, e) { "$tag migrateDataPointsTable() : " }
        } finally {
            cursor?.close()
        }
    }

    private fun migrateDeviceAttributesTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateDeviceAttributesTable() : will migrate data" }
            // Device attributes are read from and written back to the USERATTRIBUTES table through
            // the user attribute mappers.
            cursor = unencryptedDbAdapter.query(
                "USERATTRIBUTES",
                QueryParams(UserAttributesTable.getColumns(), null)
            )
            if (cursor?.moveToFirst() == true) {
                do {
                    val userAttribute = unencryptedMapper.toUserAttribute(cursor)
                    encryptedDbAdapter.insert(
                        "USERATTRIBUTES",
                        encryptedMapper.toUserAttributeValues(userAttribute)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateDeviceAttributesTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(1, e) { "$tag migrateDeviceAttributesTable() : " }
        } finally {
            cursor?.close()
        }
    }

    private fun migrateKeyValueStoreTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateKeyStoreTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                "KEY_VALUE_STORE",
                QueryParams(KeyValueStoreTable.getColumns(), null)
            )
            if (cursor?.moveToFirst() == true) {
                do {
                    // Key-value rows go through toKeyValueEntity and toKeyValueValues, the same
                    // mapping that KeyValueStore uses.
                    val keyValueEntity = unencryptedMapper.toKeyValueEntity(cursor)
                    encryptedDbAdapter.insert(
                        "KEY_VALUE_STORE",
                        encryptedMapper.toKeyValueValues(keyValueEntity)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateKeyStoreTable() : migration completed" }
        } catch (e: Throwable) {
            // After this failure is logged, migrate continues with the data points table.
            encryptedSdkInstance.logger.log(1, e) { "$tag migrateKeyStoreTable() : " }
        } finally {
            cursor?.close()
        }
    }
}
