package app.cards

import config.CardsConfig
import model.CardEntity
import model.SyncInterval
import org.json.JSONArray

/**
 * Storage for cards in a table, and for sync state in preferences.
 */
interface CardRepository {

    /**
     * Provides the ids of all the cards not marked as deleted.
     */
    fun getCardIds(): List<String>

    /**
     * Provides all the visible cards not marked as deleted, latest updated first.
     */
    fun getCards(): List<CardEntity>

    /**
     * Provides the card with the given id.
     */
    fun getCardById(cardId: String): CardEntity?

    /**
     * Marks the card with the given id as deleted.
     */
    fun deleteCard(cardId: String): Int

    /**
     * Provides the sync interval config saved.
     */
    fun getSyncInterval(): SyncInterval

    /**
     * Provides the set of card ids shown.
     */
    fun getShownCardIds(): Set<String>

    /**
     * Provides the set of card ids deleted.
     */
    fun getDeletedCardIds(): Set<String>

    /**
     * Clears the card data.
     *
     * This deletes all the stored cards and removes the last sync time, categories, sync interval,
     * shown card ids, last stats sync time, deleted card ids and the show all tab flag.
     */
    fun clearData()

    /**
     * Updates the new card status of the card with the given id.
     */
    fun updateNewCardState(cardId: String, state: Boolean): Int

    /**
     * Inserts the new cards and updates the existing ones.
     */
    fun addOrUpdateCards(newCardList: List<CardEntity>, updateCardList: List<CardEntity>)

    /**
     * Fetches the last sync time of the cards.
     */
    fun getLastSyncTime(): Long

    /**
     * Fetches the last stats sync time of the cards.
     */
    fun getStatsLastSyncTime(): Long

    /**
     * Fetches all the card ids eligible for deletion based on the given current time.
     */
    fun getCardIdsEligibleForDeletion(currentTime: Long): Set<String>

    /**
     * Clears the deleted card ids.
     */
    fun clearDeletedCardIds()

    /**
     * Removes all the expired cards based on the given time.
     */
    fun removeExpiredCards(time: Long): Int

    /**
     * Clears the shown card ids.
     */
    fun clearShownCardIds()

    /**
     * Sets the new card categories in the repository.
     */
    fun storeCategories(categories: JSONArray)

    /**
     * Saves the latest sync time in the repository.
     */
    fun setLastSyncTime(lastSyncTime: Long)

    /**
     * Sets the last stats sync time in the repository.
     */
    fun setStatsLastSyncTime(lastStatsSyncTime: Long)

    /**
     * Stores the new sync interval in the repository.
     */
    fun storeSyncInterval(syncInterval: SyncInterval)
    /**
     * Adds the given card ids to the set of shown card ids.
     */
    fun addShownCardIds(cardIds: Set<String>)

    /**
     * Adds the given card ids to the set of deleted card ids.
     */
    fun addDeletedCardIds(cardIds: Set<String>)

    /**
     * Gives the cards configuration, which is read outside this repository.
     */
    fun getCardsConfig(): CardsConfig

    /**
     * Tells whether a sync should run now; the decision is made outside the cards storage.
     */
    fun isSyncNeeded(): Boolean
    /**
     * Tells whether the cards feature is enabled.
     */
    fun isCardsEnabled(): Boolean
    /**
     * Saves the show all tab flag. clearData() removes it.
     */
    fun setShowAllTab(showAllTab: Boolean)
    /**
     * Gives every stored card keyed by card id, including deleted and hidden ones, latest updated
     * first.
     */
    fun getAllCards(): Map<String, CardEntity>
}
