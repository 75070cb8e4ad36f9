/*
 * Converts rows of the CARDS table to CardEntity objects and back. Reading walks a Cursor from its
 * first row and builds each card from fixed column indices, so the query must use the cardColumns
 * projection in that order. Writing builds ContentValues keyed by the same column names. The
 * campaign payload is encrypted on write and decrypted on read using the context and SdkInstance
 * held here, so the instance a helper is built with decides how payloads are encoded.
 */
package app.cards

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import campaign.VisibilityStatus
import crypto.decryptValue
import crypto.encryptValue
import mapper.campaignStateFromJson
import mapper.campaignStateToJson
import model.CardEntity
import org.json.JSONObject
import sdk.SdkInstance

internal class CardMarshallingHelper(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {
    private val tag = "CardsCore_2.0.1_MarshallingHelper"

    /**
     * Reads column 0 of every row, so the caller's projection must put card_id first. A null or
     * empty cursor gives an empty list. The cursor is not closed here; the caller owns it.
     */
    fun getCardIds(cursor: Cursor?): List<String> {
        val cardIdList = ArrayList<String>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val cardId = cursor.getString(0)
                cardIdList.add(cardId)
            } while (cursor.moveToNext())
        }
        return cardIdList
    }

    /**
     * Rows that cardFromCursor cannot convert come back as null and are skipped, so the list can
     * be shorter than the row count.
     */
    fun cardsFromCursor(cursor: Cursor?): List<CardEntity> {
        val cardList = ArrayList<CardEntity>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                cardFromCursor(cursor)?.let { card ->
                    cardList.add(card)
                }
            } while (cursor.moveToNext())
        }
        return cardList
    }

    /**
     * Keyed by cardId, so a later row with the same cardId replaces an earlier one. For example,
     * under a "last_updated_time DESC" ordering, rows for "a" updated at 200 and then at 100 leave
     * the card updated at 100 in the map.
     */
    fun cardMapFromCursor(cursor: Cursor?): Map<String, CardEntity> {
        val cardMap = mutableMapOf<String, CardEntity>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                cardFromCursor(cursor)?.let { card ->
                    cardMap[card.cardId] = card
                }
            } while (cursor.moveToNext())
        }
        return cardMap
    }

    /**
     * Reads the current row only. Index 4 must hold a VisibilityStatus name, index 3 plain
     * campaign state JSON, and index 6 the encrypted payload. Integer flags count as true only
     * when equal to 1, so 2 reads as false. Any exception, such as an unknown enum name, bad JSON
     * or a failed decrypt, is logged and turns into null instead of escaping.
     */
    fun cardFromCursor(cursor: Cursor): CardEntity? {
        try {
            return CardEntity(
                id = cursor.getLong(0),
                cardId = cursor.getString(1),
                visibilityStatus = VisibilityStatus.valueOf(
                    cursor.getString(
                        4,
                    ),
                ),
                category = cursor.getString(2),
                lastUpdatedTime = cursor.getLong(5),
                campaignPayload = JSONObject(
                    decryptValue(
                        context,
                        sdkInstance,
                        cursor.getString(6),
                    ),
                ),
                isPinned = cursor.getInt(7) == 1,
                campaignState = campaignStateFromJson(
                    JSONObject(
                        cursor.getString(
                            3,
                        ),
                    ),
                ),
                deletionTime = cursor.getLong(8),
                isNewCard = cursor.getInt(9) == 1,
                isDeleted = cursor.getInt(10) == 1,
                priority = cursor.getInt(11),
            )
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) {
                "$tag cardModelFromCursor() : "
            }
        }
        return null
    }

    fun toContentValues(cardEntity: CardEntity): ContentValues {
        val contentValues = ContentValues()
        // An id of -1 leaves _id out of the values, so no explicit row id is written for that
        // card.
        if (cardEntity.id != -1L) {
            contentValues.put("_id", cardEntity.id)
        }
        contentValues.put("card_id", cardEntity.cardId)
        contentValues.put("category", cardEntity.category)
        // Campaign state is stored as plain JSON text, while the payload below goes through
        // encryptValue, the counterpart of decryptValue in cardFromCursor.
        contentValues.put("campaign_state", campaignStateToJson(cardEntity.campaignState).toString())
        contentValues.put("visibility_status", cardEntity.visibilityStatus.name)
        contentValues.put("last_updated_time", cardEntity.lastUpdatedTime)
        contentValues.put(
            "campaign_payload",
            encryptValue(context, sdkInstance, cardEntity.campaignPayload.toString()),
        )
        contentValues.put("is_pinned", if (cardEntity.isPinned) 1 else 0)
        contentValues.put("deletion_time", cardEntity.deletionTime)
        contentValues.put("is_new_card", if (cardEntity.isNewCard) 1 else 0)
        contentValues.put("is_deleted", if (cardEntity.isDeleted) 1 else 0)
        contentValues.put("priority", cardEntity.priority)

        return contentValues
    }
}
