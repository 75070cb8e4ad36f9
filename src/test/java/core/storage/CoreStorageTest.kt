/*
 * Exercises the key-value store and table migration on real databases. A plain instance and an
 * encrypted one share an app id but get separate databases. Rows are written through EntityMapper
 * or KeyValueStore, and reads either decode them through a mapper or take the raw column strings
 * to see what is stored.
 */
package core.storage

import android.content.Context
import org.robolectric.RuntimeEnvironment
import core.CoreInstanceProvider
import db.QueryParams
import entity.AttributeCacheEntity
import entity.BatchEntity
import entity.DataPointEntity
import entity.KeyValueEntity
import model.UserAttribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.SdkInstance
import tables.AttributeCacheTable
import tables.BatchDataTable
import tables.DataPointsTable
import tables.KeyValueStoreTable
import tables.UserAttributesTable
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CoreStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val appId = UUID.randomUUID().toString()
    private val plain = SdkInstance(appId)
    private val encrypted = SdkInstance(appId, isStorageEncrypted = true)
    private val plainDatabase = CoreInstanceProvider.getDataAccessor(context, plain).getDatabase()
    private val encryptedDatabase = CoreInstanceProvider.getDataAccessor(context, encrypted).getDatabase()

    @Test
    fun keyValueStorePutInsertsThenReplacesTheValueKeepingTheRow() {
        val store = KeyValueStore(context, plainDatabase, plain)
        assertNull(store.get("user"))
        // An Int value reads back as its string form, with a positive timestamp.
        store.put("user", 42)
        val first = store.get("user")!!
        assertEquals("42", first.value)
        assertTrue(first.timeStamp > 0)

        // A second put under the same key rewrites the value in the same row; the timestamp never
        // moves back, and the table keeps a single row.
        store.put("user", "alice")
        val second = store.get("user")!!
        assertEquals(first.id, second.id)
        assertEquals("alice", second.value)
        assertTrue(second.timeStamp >= first.timeStamp)
        assertEquals(1, rows(plainDatabase, "KEY_VALUE_STORE", KeyValueStoreTable.getColumns()).size)
    }

    @Test
    fun migrateCopiesEveryTableReEncrypted() {
        // Puts one row into each of the five tables of the plain database through the plain
        // mapper.
        val mapper = EntityMapper(context, plain)
        plainDatabase.insert("KEY_VALUE_STORE", mapper.toKeyValueValues(KeyValueEntity(-1, "k", "v", 1)))
        plainDatabase.insert("ATTRIBUTE_CACHE", mapper.toAttributeCacheValues(AttributeCacheEntity(-1, "a", "b", 2, "string")))
        plainDatabase.insert("DATAPOINTS", mapper.toDataPointValues(DataPointEntity(-1, 3, "{\"e\":1}")))
        plainDatabase.insert("BATCH_DATA", mapper.toBatchValues(BatchEntity(-1, "{\"batch\":1}")))
        plainDatabase.insert("USERATTRIBUTES", mapper.toUserAttributeValues(UserAttribute(-1, "name", "bob")))

        DatabaseMigrationHelper(context, plain, encrypted, plainDatabase, encryptedDatabase).migrate()

        val encryptedMapper = EntityMapper(context, encrypted)
        // Each value is decoded with the encrypted instance's mapper, so a match shows the row was
        // copied in a form that key can read.
        assertEquals("v", KeyValueStore(context, encryptedDatabase, encrypted).get("k")!!.value)
        assertEquals(listOf("b"), read("ATTRIBUTE_CACHE", AttributeCacheTable.getColumns()) { encryptedMapper.toAttributeCacheEntity(it).value })
        assertEquals(listOf("{\"e\":1}"), read("DATAPOINTS", DataPointsTable.getColumns()) { encryptedMapper.toDataPointEntity(it).details })
        assertEquals(listOf("{\"batch\":1}"), read("BATCH_DATA", BatchDataTable.getColumns()) { encryptedMapper.toBatchEntity(it).payload })
        assertEquals(listOf("bob"), read("USERATTRIBUTES", UserAttributesTable.getColumns()) { encryptedMapper.toUserAttribute(it).value })
        // The raw columns of the copied attribute row must not show the plain value.
        assertTrue(rows(encryptedDatabase, "USERATTRIBUTES", UserAttributesTable.getColumns()).none { "bob" in it })
    }

    @Test
    fun migrateLogsAFailingTableAndStillMovesTheLaterOnes() {
        val attributes = SdkInstance(UUID.randomUUID().toString(), isStorageEncrypted = true)
        val sealedValue = EntityMapper(context, attributes).toAttributeCacheValues(AttributeCacheEntity(-1, "a", "b", 2, "string"))
        encryptedDatabase.insert("ATTRIBUTE_CACHE", sealedValue)
        // The key-value row is sealed with the source instance's own key, so it stays readable.
        encryptedDatabase.insert("KEY_VALUE_STORE", EntityMapper(context, encrypted).toKeyValueValues(KeyValueEntity(-1, "k", "v", 1)))
        // A plain instance serves as the migration target.
        val target = CoreInstanceProvider.getDataAccessor(context, SdkInstance(appId + "-copy")).getDatabase()

        // The attribute rows were sealed with another instance's key, so reading them fails.
        DatabaseMigrationHelper(context, encrypted, SdkInstance(appId + "-copy"), encryptedDatabase, target).migrate()

        // The failing table arrives empty while the key-value entry still lands, so one table's
        // failure does not stop the others.
        assertTrue(rows(target, "ATTRIBUTE_CACHE", AttributeCacheTable.getColumns()).isEmpty())
        assertEquals("v", KeyValueStore(context, target, SdkInstance(appId + "-copy")).get("k")!!.value)
    }

    /**
     * Reads every row of an encrypted-database table through map, which does the decoding, then
     * closes the cursor.
     */
    private fun <T> read(table: String, columns: Array<String>, map: (android.database.Cursor) -> T): List<T> {
        val cursor = encryptedDatabase.query(table, QueryParams(columns, null))!!
        return generateSequence { if (cursor.moveToNext()) map(cursor) else null }.toList().also { cursor.close() }
    }

    /**
     * Returns each row as its raw column strings, in the given column order, with no decoding.
     */
    private fun rows(database: database.DatabaseAdapter, table: String, columns: Array<String>): List<List<String?>> {
        val cursor = database.query(table, QueryParams(columns, null))!!
        return generateSequence { if (cursor.moveToNext()) columns.indices.map(cursor::getString) else null }
            .toList().also { cursor.close() }
    }
}
