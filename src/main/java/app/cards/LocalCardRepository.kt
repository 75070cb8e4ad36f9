/*
 * Stores cards in the CARDS table and keeps card settings and id sets in key-value preferences,
 * both reached through the data accessor for this SdkInstance. Row conversion is handed to
 * CardMarshallingHelper, and cursors are closed in finally blocks. Failures are logged rather than
 * thrown. Callers then get a fallback: an empty list, set or map, null, or -1 for row counts.
 * Deletion happens in two stages. deleteCard only sets is_deleted, which hides the card from the
 * filtered queries. removeExpiredCards later drops rows for good based on deletion_time.
 */
package app.cards

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import config.CardsConfig
import core.CoreInstanceProvider
import db.QueryParams
import db.WhereClause
import logging.logInfo
import mapper.getDisabledSyncIntervalModel
import mapper.syncIntervalFromJson
import mapper.syncIntervalToJson
import model.CardEntity
import model.SyncInterval
import org.json.JSONArray
import org.json.JSONObject
import sdk.SdkInstance

internal class LocalCardRepository(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : CardRepository {

    private val tag = "CardsCore_2.0.1_LocalRepositoryImpl"
    private val dataAccessor = CoreInstanceProvider.getDataAccessor(context, sdkInstance)
    private val marshallingHelper = CardMarshallingHelper(context, sdkInstance)

    override fun getCardIds(): List<String> {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.getDatabase().query(
                "CARDS",
                QueryParams(
                    arrayOf("card_id"),
                    where = WhereClause("is_deleted = 0 ", null),
                ),
            )
            // The projection holds only card_id, so the helper's read of column 0 gets the card
            // id.
            return marshallingHelper.getCardIds(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag getCardIds() : "
            }
        } finally {
            cursor?.close()
        }
        return emptyList()
    }

    /**
     * Unlike getCards, this applies no filter, so hidden and soft-deleted cards are included.
     */
    override fun getAllCards(): Map<String, CardEntity> {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.getDatabase().query(
                "CARDS",
                QueryParams(
                    cardColumns,
                    where = null,
                    orderBy = "last_updated_time DESC",
                ),
            )
            return marshallingHelper.cardMapFromCursor(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag getAllCards() : "
            }
        } finally {
            cursor?.close()
        }
        return mapOf()
    }

    override fun getCards(): List<CardEntity> {
        var cursor: Cursor? = null
        try {
            // The filter matches visibility_status against the enum name stored by
            // toContentValues, so only cards stored as SHOW that are not soft-deleted are
            // returned.
            cursor = dataAccessor.getDatabase().query(
                "CARDS",
                QueryParams(
                    cardColumns,
                    where = WhereClause(
                        "visibility_status = \"SHOW\"  " +
                            "AND is_deleted = 0 ",
                        null,
                    ),
                    orderBy = "last_updated_time DESC",
                ),
            )
            return marshallingHelper.cardsFromCursor(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag getCards() : "
            }
        } finally {
            cursor?.close()
        }
        return emptyList()
    }

    override fun getCardById(cardId: String): CardEntity? {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.getDatabase().query(
                "CARDS",
                QueryParams(
                    cardColumns,
                    where = WhereClause(
                        "card_id = ? ",
                        arrayOf(cardId),
                    ),
                ),
            )
            // Only the first matching row is converted. A missing card or an unreadable row both
            // give null.
            if (cursor != null && cursor.moveToFirst()) {
                return marshallingHelper.cardFromCursor(cursor)
            }
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag getCardById() : "
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Soft delete: the row stays and only is_deleted becomes 1. Returns the number of rows
     * updated, so 0 means no card had that id, and -1 means the update threw.
     */
    override fun deleteCard(cardId: String): Int {
        try {
            val contentValues = ContentValues()
            contentValues.put("is_deleted", 1)
            return dataAccessor.getDatabase().update(
                "CARDS",
                contentValues,
                WhereClause("card_id = ? ", arrayOf(cardId)),
            )
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag deleteCard() : "
            }
        }
        return -1
    }

    override fun getSyncInterval(): SyncInterval {
        val preferences = dataAccessor.getPreferences()
        val savedSyncIntervalStr = preferences.getString("card_sync_interval", "")

        // A missing key reads as the empty default, which counts as blank and gives the disabled
        // sync interval.
        if (savedSyncIntervalStr.isNullOrBlank()) {
            return getDisabledSyncIntervalModel()
        }
        try {
            val savedSyncConfig = syncIntervalFromJson(JSONObject(savedSyncIntervalStr))
            if (savedSyncConfig != null) {
                return savedSyncConfig
            }
        } catch (ex: Exception) {
            sdkInstance.logger.log(1, ex) {
                "$tag getSyncInterval() : "
            }
        }
        // Reached when the stored JSON cannot be parsed or the mapper returns null, so a damaged
        // value also falls back to the disabled interval.
        return getDisabledSyncIntervalModel()
    }

    override fun getShownCardIds(): Set<String> {
        // A missing key gives an empty set in both getters here.
        return dataAccessor.getPreferences().getStringSet("card_shown_ids", HashSet()) ?: emptySet()
    }

    override fun getDeletedCardIds(): Set<String> {
        return dataAccessor.getPreferences().getStringSet("card_deleted_ids", emptySet()) ?: emptySet()
    }

    /**
     * Deletes every row, since the where clause is null, and then removes the card preference
     * keys. If the delete throws, the preference keys are left in place.
     */
    override fun clearData() {
        try {
            dataAccessor.getDatabase().delete("CARDS", null)
            dataAccessor.getPreferences().apply {
                remove("card_last_sync_time")
                remove("card_categories")
                remove("card_sync_interval")
                remove("card_shown_ids")
                remove("card_stats_last_sync_time")
                remove("card_deleted_ids")
                remove("card_show_all_tab")
            }
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag clearData() : "
            }
        }
    }

    override fun updateNewCardState(cardId: String, state: Boolean): Int {
        try {
            val contentValues = ContentValues()
            contentValues.put("is_new_card", if (state) 1 else 0)
            return dataAccessor.getDatabase().update(
                "CARDS",
                contentValues,
                WhereClause("card_id = ? ", arrayOf(cardId)),
            )
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag updateNewCardState() : "
            }
        }
        return -1
    }

    override fun getCardsConfig(): CardsConfig {
        // Fully qualified call to the top-level getCardsConfig in utils, not a recursive call to
        // this method.
        return utils.getCardsConfig(context, sdkInstance)
    }

    override fun isSyncNeeded(): Boolean {
        return CoreInstanceProvider.getRepository(context, sdkInstance).isSyncNeeded()
    }

    override fun isCardsEnabled(): Boolean {
        return CoreInstanceProvider.isEnabled(context, sdkInstance)
    }

    /**
     * New cards are inserted in a single bulk call. Updates then match rows by _id, the local row
     * id, not by card_id, so each updated card must carry the id it was read with. An exception
     * stops the remaining updates, and writes already made are kept.
     */
    override fun addOrUpdateCards(newCardList: List<CardEntity>, updateCardList: List<CardEntity>) {
        try {
            val contentValues = newCardList.map(marshallingHelper::toContentValues)
            dataAccessor.getDatabase().bulkInsert("CARDS", contentValues)

            updateCardList.forEach { oldCard ->
                dataAccessor.getDatabase().update(
                    "CARDS",
                    marshallingHelper.toContentValues(oldCard),
                    WhereClause("_id = ? ", arrayOf(oldCard.id.toString())),
                )
            }
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag addOrUpdateCards() : "
            }
        }
    }

    override fun getLastSyncTime(): Long {
        val preferences = dataAccessor.getPreferences()
        return preferences.getLong("card_last_sync_time", 0)
    }

    override fun getStatsLastSyncTime(): Long {
        val preferences = dataAccessor.getPreferences()
        return preferences.getLong("card_stats_last_sync_time", 0)
    }

    /**
     * deletion_time 0 means no deletion time is set. For example, with currentTime 1000, a
     * deletion_time of 500 is eligible, while 0 or 1500 is not. Cards already soft-deleted are
     * excluded.
     */
    override fun getCardIdsEligibleForDeletion(currentTime: Long): Set<String> {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.getDatabase().query(
                "CARDS",
                QueryParams(
                    arrayOf("card_id"),
                    WhereClause(
                        "is_deleted = 0 " + " AND deletion_time < ? AND deletion_time > 0",
                        arrayOf(currentTime.toString()),
                    ),
                ),
            )
            return marshallingHelper.getCardIds(cursor).toSet()
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) {
                "$tag getCampaignsEligibleForDeletion() : "
            }
        } finally {
            cursor?.close()
        }
        return emptySet()
    }

    override fun clearDeletedCardIds() {
        // Removing the key makes getDeletedCardIds return an empty set afterwards.
        dataAccessor.getPreferences().remove("card_deleted_ids")
    }

    /**
     * Deletes rows with the same deletion_time rule as getCardIdsEligibleForDeletion, but ignores
     * is_deleted, so soft-deleted cards are removed too. Returns the number of deleted rows, or -1
     * on failure.
     */
    override fun removeExpiredCards(time: Long): Int {
        try {
            return dataAccessor.getDatabase().delete(
                "CARDS",
                WhereClause(
                    "deletion_time < ? AND deletion_time > 0",
                    arrayOf(time.toString()),
                ),
            )
        } catch (exception: Exception) {
            sdkInstance.logger.log(1, exception) {
                "$tag removeExpiredCards() : "
            }
            return -1
        }
    }

    override fun clearShownCardIds() {
        dataAccessor.getPreferences().remove("card_shown_ids")
    }

    override fun storeCategories(categories: JSONArray) {
        logInfo(sdkInstance.logger) {
            "$tag storeCategories() : $categories"
        }
        // Stored as the JSON array's text.
        dataAccessor.getPreferences().putString("card_categories", categories.toString())
    }

    override fun setLastSyncTime(lastSyncTime: Long) {
        dataAccessor.getPreferences().putLong("card_last_sync_time", lastSyncTime)
    }

    override fun setStatsLastSyncTime(lastStatsSyncTime: Long) {
        dataAccessor.getPreferences().putLong("card_stats_last_sync_time", lastStatsSyncTime)
    }

    override fun storeSyncInterval(syncInterval: SyncInterval) {
        // Stored as JSON text, which getSyncInterval parses back with syncIntervalFromJson.
        dataAccessor.getPreferences().putString(
            "card_sync_interval",
            syncIntervalToJson(syncInterval).toString(),
        )
    }

    override fun addShownCardIds(cardIds: Set<String>) {
        // Read, merge, write: the stored set is copied into a new mutable set, the new ids are
        // added, and the union is written back. Two callers running at once can lose each other's
        // ids.
        val shownCardsIds = getShownCardIds().toMutableSet()
        shownCardsIds.addAll(cardIds)
        dataAccessor.getPreferences().putStringSet("card_shown_ids", shownCardsIds)
    }

    override fun addDeletedCardIds(cardIds: Set<String>) {
        // An empty input skips the preference write.
        if (cardIds.isEmpty()) {
            return
        }
        val existingCardIds = getDeletedCardIds().toMutableSet()
        existingCardIds.addAll(cardIds)
        dataAccessor.getPreferences().putStringSet("card_deleted_ids", existingCardIds)
    }

    override fun setShowAllTab(showAllTab: Boolean) {
        dataAccessor.getPreferences().putBoolean("card_show_all_tab", showAllTab)
    }
}
