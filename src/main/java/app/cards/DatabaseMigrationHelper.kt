/*
 * Copies every row of the CARDS table from one database adapter to another, re-encoding each card
 * on the way. Two marshalling helpers are built, one per SdkInstance: a row is decoded with the
 * unencrypted instance and then re-encoded, payload included, with the encrypted one before it is
 * inserted.
 */
package app.cards

import database.DatabaseAdapter
import android.content.Context
import android.database.Cursor
import db.QueryParams
import logging.logInfo
import sdk.SdkInstance

class DatabaseMigrationHelper(
    private val context: Context,
    private val unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DatabaseAdapter,
    private val encryptedDbAdapter: DatabaseAdapter,
) {

    private val tag = "CardsCore_2.0.1_DatabaseMigrationHelper"

    /**
     * Copies the cards read through the unencrypted adapter into the encrypted one. Stops at the
     * first card that cannot be read.
     */
    fun migrateCardTable() {
        val unencryptedHelper = CardMarshallingHelper(context, unencryptedSdkInstance)
        val encryptedHelper = CardMarshallingHelper(context, encryptedSdkInstance)
        var cursor: Cursor? = null
        try {
            logInfo(encryptedSdkInstance.logger) { "$tag migrateCardTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                "CARDS",
                QueryParams(cardColumns, null),
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The row id and card id carry over unchanged through toContentValues, unless
                    // the id is -1.
                    unencryptedHelper.cardFromCursor(cursor)?.let { card ->
                        encryptedDbAdapter.insert("CARDS", encryptedHelper.toContentValues(card))
                    } ?: run {
                        // This return leaves the whole method, not just the loop, so the
                        // completion log is skipped. The finally block still closes the cursor.
                        return
                    }
                } while (cursor.moveToNext())
            }

            logInfo(encryptedSdkInstance.logger) { "$tag migrateCardTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(1, e) {
                "$tag migrateCardTable() : "
            }
        } finally {
            // Runs on normal completion, on the early return, and after a caught Throwable.
            cursor?.close()
        }
    }
}
