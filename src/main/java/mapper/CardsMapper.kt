/*
 * Converts card campaign state and the sync interval to and from JSON under fixed keys; each
 * from-JSON read mirrors the matching write.
 */
package mapper

import model.CampaignState
import model.SyncInterval
import org.json.JSONObject

fun campaignStateToJson(campaignState: CampaignState): JSONObject = JSONObject()
    .put("show_count", campaignState.showCount)
    .put("is_clicked", campaignState.isClicked)

fun campaignStateFromJson(json: JSONObject): CampaignState =
    CampaignState(json.getLong("show_count"), json.getBoolean("is_clicked"))

fun syncIntervalToJson(syncInterval: SyncInterval): JSONObject =
    JSONObject().put("sync_interval", syncInterval.syncInterval)

/**
 * Gives null when the JSON holds no interval.
 */
fun syncIntervalFromJson(json: JSONObject): SyncInterval? =
    if (json.has("sync_interval")) SyncInterval(json.getLong("sync_interval")) else null

fun getDisabledSyncIntervalModel(): SyncInterval = SyncInterval(-1)
