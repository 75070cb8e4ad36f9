/*
 * Each to...Entity method reads one cursor row by position and decrypts the value column; each
 * to...Values method builds ContentValues for insert or update and encrypts that column. An entity
 * read from a row keeps its _id, so writing it back through the matching to...Values targets the
 * same row. Whether anything is encrypted depends on the instance: when its storage is not
 * encrypted, encryptValue and decryptValue return the text unchanged, so the same mapper serves
 * both kinds of database.
 */
package core.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import crypto.decryptValue
import crypto.encryptValue
import entity.AttributeCacheEntity
import entity.BatchEntity
import entity.DataPointEntity
import entity.KeyValueEntity
import model.UserAttribute
import sdk.SdkInstance

/**
 * Converts between rows of the core tables and their entities. The indices follow each table's
 * getColumns(); the value-bearing column is encrypted with this mapper's SDK instance.
 */
internal class EntityMapper(private val context: Context, private val sdkInstance: SdkInstance) {

    /**
     * The cursor must sit on a row whose projection matches these positions, and the value column
     * must be non-null because decrypt takes a non-null String.
     */
    fun toKeyValueEntity(cursor: Cursor) =
        KeyValueEntity(cursor.getLong(0), cursor.getString(1), decrypt(cursor.getString(2)), cursor.getLong(3))

    fun toKeyValueValues(entity: KeyValueEntity) = values(entity.id).apply {
        put("key", entity.key)
        put("value", encrypt(entity.value))
        put("timestamp", entity.timeStamp)
    }

    /**
     * Only the value at position 2 is decrypted; the datatype text at position 4 is read as
     * stored.
     */
    fun toAttributeCacheEntity(cursor: Cursor) = AttributeCacheEntity(
        cursor.getLong(0),
        cursor.getString(1),
        decrypt(cursor.getString(2)),
        cursor.getLong(3),
        cursor.getString(4),
    )

    fun toAttributeCacheValues(entity: AttributeCacheEntity) = values(entity.id).apply {
        put("name", entity.name)
        put("value", encrypt(entity.value))
        put("last_tracked_time", entity.lastTrackedTime)
        put("datatype", entity.dataType)
    }

    /**
     * Batch rows carry just _id and the payload, which is read from position 1.
     */
    fun toBatchEntity(cursor: Cursor) = BatchEntity(cursor.getLong(0), decrypt(cursor.getString(1)))

    fun toBatchValues(entity: BatchEntity) = values(entity.id).apply {
        put("batch_data", encrypt(entity.payload))
    }

    fun toDataPointEntity(cursor: Cursor) =
        DataPointEntity(cursor.getLong(0), cursor.getLong(1), decrypt(cursor.getString(2)))

    fun toDataPointValues(entity: DataPointEntity) = values(entity.id).apply {
        put("gtime", entity.time)
        put("details", encrypt(entity.details))
    }

    fun toUserAttribute(cursor: Cursor) =
        UserAttribute(cursor.getLong(0), cursor.getString(1), decrypt(cursor.getString(2)))

    fun toUserAttributeValues(entity: UserAttribute) = values(entity.id).apply {
        put("attribute_name", entity.name)
        put("attribute_value", encrypt(entity.value))
    }

    // -1 marks an entity without a row id: _id is then left out so the database assigns it.
    private fun values(id: Long) = ContentValues().apply { if (id != -1L) put("_id", id) }

    private fun encrypt(text: String) = encryptValue(context, sdkInstance, text)

    private fun decrypt(text: String) = decryptValue(context, sdkInstance, text)
}
