/*
 * Checks the card repository against a real per-instance database under Robolectric. Writes go
 * through addOrUpdateCards and reads through the repository, while raw rows are read or inserted
 * directly to see what is actually stored and to plant rows the repository cannot parse. Encrypted
 * and plain instances with the same app id keep separate card tables, and sync state lives in the
 * instance's shared preferences.
 */
package app.cards

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import campaign.VisibilityStatus
import core.CoreInstanceProvider
import db.QueryParams
import model.CampaignState
import model.CardEntity
import model.SyncInterval
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.SdkInstance
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LocalCardRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets a fresh random app id and its own
     * storage.
     */
    private val appId = UUID.randomUUID().toString()
    private val sdk = SdkInstance(appId)
    private val repository = LocalCardRepository(context, sdk)

    /**
     * Builds an unsaved card (id -1) whose payload holds its id under "title", so "title" showing
     * in a raw row means the payload was stored in clear.
     */
    private fun card(
        cardId: String,
        updated: Long = 1,
        visibility: VisibilityStatus = VisibilityStatus.SHOW,
        deletionTime: Long = 0,
        deleted: Boolean = false,
    ) = CardEntity(
        id = -1, cardId = cardId, category = "offers", campaignState = CampaignState(2, true),
        visibilityStatus = visibility, lastUpdatedTime = updated, campaignPayload = JSONObject().put("title", cardId),
        isPinned = true, deletionTime = deletionTime, isNewCard = true, isDeleted = deleted, priority = 3,
    )

    /**
     * Returns each CARDS row's campaign_payload exactly as stored, with no decryption, and closes
     * the cursor after the last row.
     */
    private fun payloads(instance: SdkInstance): List<String> {
        val cursor = CoreInstanceProvider.getDataAccessor(context, instance).getDatabase()
            .query("CARDS", QueryParams(arrayOf("campaign_payload"), null))!!
        return generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList().also { cursor.close() }
    }

    @Test
    fun addOrUpdateCardsInsertsAndUpdatesAndEncryptsThePayload() {
        // Same app id but encrypted storage; the plain repository's table stays apart from this
        // one, as the last assertion shows.
        val encrypted = SdkInstance(appId, isStorageEncrypted = true)
        val encryptedRepository = LocalCardRepository(context, encrypted)
        encryptedRepository.addOrUpdateCards(listOf(card("a"), card("b")), emptyList())
        assertTrue(payloads(encrypted).none { it.contains("title") })

        val stored = encryptedRepository.getCardById("a")!!
        // The stored card equals the input except for the row id the database assigned; toString
        // is compared because the JSON payload has no value equality.
        assertEquals(card("a").copy(id = stored.id).toString(), stored.toString())
        // Cards in the second list update existing rows; changing both category and priority
        // checks that each field is rewritten.
        encryptedRepository.addOrUpdateCards(emptyList(), listOf(stored.copy(category = "news", priority = 7)))
        assertEquals("news", encryptedRepository.getCardById("a")!!.category)
        assertEquals(7, encryptedRepository.getCardById("a")!!.priority)

        repository.addOrUpdateCards(listOf(card("c")), emptyList())
        assertEquals(listOf("{\"title\":\"c\"}"), payloads(sdk))
    }

    @Test
    fun getCardsGivesShownCardsLatestFirstAndSkipsUnreadableRows() {
        repository.addOrUpdateCards(
            listOf(card("old", 1), card("new", 5), card("hidden", 9, VisibilityStatus.HIDE), card("gone", 9, deleted = true)),
            emptyList(),
        )
        val database = CoreInstanceProvider.getDataAccessor(context, sdk).getDatabase()
        // Writes rows straight into the table, past the repository: one with an unparsable
        // payload, and a copy of it under another id with an unknown visibility value.
        val bad = marshaller().toContentValues(card("badJson", 3)).apply { put("campaign_payload", "{not json") }
        database.insert("CARDS", bad)
        database.insert("CARDS", ContentValues(bad).apply { put("card_id", "badVisibility"); put("visibility_status", "X") })

        // getCards keeps only shown, undeleted, readable cards, newest lastUpdatedTime first: new
        // (5) before old (1).
        assertEquals(listOf("new", "old"), repository.getCards().map { it.cardId })
        // getCardIds lists every undeleted id in insertion order, including hidden and unreadable
        // rows.
        assertEquals(listOf("old", "new", "hidden", "badJson", "badVisibility"), repository.getCardIds())
        // getAllCards includes deleted cards but leaves out rows it cannot parse.
        assertEquals(setOf("new", "old", "hidden", "gone"), repository.getAllCards().keys)
        assertNull(repository.getCardById("badJson"))
        assertNull(repository.getCardById("unknown"))
    }

    @Test
    fun getCardsLeavesOutRowsThatFailToDecrypt() {
        val encrypted = SdkInstance(appId, isStorageEncrypted = true)
        // A row marshalled by the plain instance is planted in the encrypted table; it fails to
        // decrypt, so only the sealed card comes back.
        CoreInstanceProvider.getDataAccessor(context, encrypted).getDatabase()
            .insert("CARDS", marshaller().toContentValues(card("plain")))
        val encryptedRepository = LocalCardRepository(context, encrypted)
        encryptedRepository.addOrUpdateCards(listOf(card("sealed")), emptyList())
        assertEquals(listOf("sealed"), encryptedRepository.getCards().map { it.cardId })
    }

    @Test
    fun deleteCardAndUpdateNewCardStateChangeTheMatchingRows() {
        repository.addOrUpdateCards(listOf(card("a"), card("b")), emptyList())
        // deleteCard returns the number of rows changed: 1 for a known id and 0 for an unknown
        // one.
        assertEquals(1, repository.deleteCard("a"))
        assertEquals(0, repository.deleteCard("unknown"))
        assertEquals(listOf("b"), repository.getCardIds())
        // Deletion only marks the row, so the card leaves getCardIds but stays in getAllCards with
        // isDeleted set.
        assertTrue(repository.getAllCards().getValue("a").isDeleted)

        assertEquals(1, repository.updateNewCardState("b", false))
        assertFalse(repository.getCardById("b")!!.isNewCard)
    }

    @Test
    fun expiredCardsAreFoundAndRemoved() {
        // A deletionTime of 0 means no expiry here; 50 falls before the cutoff of 100 and 200
        // after it.
        repository.addOrUpdateCards(
            listOf(card("never"), card("expired", deletionTime = 50), card("late", deletionTime = 200),
                card("expiredDeleted", deletionTime = 50, deleted = true)),
            emptyList(),
        )
        // Only the undeleted expired card counts as eligible.
        assertEquals(setOf("expired"), repository.getCardIdsEligibleForDeletion(100))
        // Removal also drops the already-deleted expired card, so the count is 2.
        assertEquals(2, repository.removeExpiredCards(100))
        assertEquals(listOf("never", "late"), repository.getCardIds())
    }

    @Test
    fun syncIntervalIsStoredOrFallsBackToTheDisabledModel() {
        assertEquals(SyncInterval(-1), repository.getSyncInterval())
        repository.storeSyncInterval(SyncInterval(900))
        assertEquals(SyncInterval(900), repository.getSyncInterval())

        val preferences = CoreInstanceProvider.getDataAccessor(context, sdk).getPreferences()
        // Broken JSON and an empty object under card_sync_interval both fall back to -1 instead of
        // failing.
        preferences.putString("card_sync_interval", "{broken")
        assertEquals(SyncInterval(-1), repository.getSyncInterval())
        preferences.putString("card_sync_interval", "{}")
        assertEquals(SyncInterval(-1), repository.getSyncInterval())
    }

    @Test
    fun syncStateIsStoredUnderItsKeysAndClearDataRemovesIt() {
        repository.addOrUpdateCards(listOf(card("a")), emptyList())
        // Shown and deleted ids accumulate across calls rather than replacing the earlier set.
        repository.addShownCardIds(setOf("a"))
        repository.addShownCardIds(setOf("b"))
        repository.addDeletedCardIds(setOf("c"))
        repository.addDeletedCardIds(setOf("d"))
        repository.setLastSyncTime(10)
        repository.setStatsLastSyncTime(20)
        repository.storeCategories(JSONArray().put("offers"))
        repository.setShowAllTab(true)
        repository.storeSyncInterval(SyncInterval(60))
        assertEquals(setOf("a", "b"), repository.getShownCardIds())
        assertEquals(setOf("c", "d"), repository.getDeletedCardIds())
        assertEquals(10, repository.getLastSyncTime())
        assertEquals(20, repository.getStatsLastSyncTime())
        // Categories and the all-tab flag are read back from the instance's preferences file,
        // named sdk_ plus the app id.
        val shared = context.getSharedPreferences("sdk_$appId", Context.MODE_PRIVATE)
        assertEquals("[\"offers\"]", shared.getString("card_categories", null))
        assertTrue(shared.getBoolean("card_show_all_tab", false))

        repository.clearShownCardIds()
        repository.clearDeletedCardIds()
        assertTrue(repository.getShownCardIds().isEmpty() && repository.getDeletedCardIds().isEmpty())

        repository.addShownCardIds(setOf("a"))
        // clearData empties the card table and removes every key in that preferences file.
        repository.clearData()
        assertTrue(repository.getAllCards().isEmpty())
        assertTrue(shared.all.isEmpty())
    }

    @Test
    fun configEnabledAndSyncNeededFollowTheInstanceAndNetwork() {
        // A default instance has cards enabled and, with Robolectric's default active network,
        // needs a sync.
        assertEquals(sdk.cardsConfig, repository.getCardsConfig())
        assertTrue(repository.isCardsEnabled())
        assertTrue(repository.isSyncNeeded())

        val disabled = LocalCardRepository(context, SdkInstance(appId, isEnabled = false))
        assertFalse(disabled.isCardsEnabled())
        assertFalse(disabled.isSyncNeeded())

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing only the active network is enough to turn isSyncNeeded off.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(repository.isSyncNeeded())
    }

    @Test
    fun migrateCardTableReEncryptsEachCardAndStopsAtTheFirstUnreadableOne() {
        val encrypted = SdkInstance(appId, isStorageEncrypted = true)
        val plainDatabase = CoreInstanceProvider.getDataAccessor(context, sdk).getDatabase()
        val encryptedDatabase = CoreInstanceProvider.getDataAccessor(context, encrypted).getDatabase()
        repository.addOrUpdateCards(listOf(card("a", 2), card("b", 1)), emptyList())
        plainDatabase.insert("CARDS", marshaller().toContentValues(card("bad")).apply { put("campaign_payload", "?") })
        repository.addOrUpdateCards(listOf(card("after")), emptyList())

        // The plain table holds a, b, an unreadable row, then after; migration stops at the
        // unreadable row, so after is never copied.
        DatabaseMigrationHelper(context, sdk, encrypted, plainDatabase, encryptedDatabase).migrateCardTable()

        val migrated = LocalCardRepository(context, encrypted)
        // Both copied cards read back newest first with an unchanged payload, and no raw encrypted
        // payload shows the title.
        assertEquals(listOf("a", "b"), migrated.getCards().map { it.cardId })
        assertEquals(JSONObject().put("title", "a").toString(), migrated.getCardById("a")!!.campaignPayload.toString())
        assertTrue(payloads(encrypted).none { it.contains("title") })
    }

    /**
     * Marshals with the plain instance, so the rows it produces carry unencrypted payloads.
     */
    private fun marshaller() = CardMarshallingHelper(context, sdk)
}
