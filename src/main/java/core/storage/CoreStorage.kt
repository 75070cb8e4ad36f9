package core.storage

import auth.AuthState
import config.RemoteConfig
import entity.AttributeCacheEntity
import entity.BatchEntity
import entity.DataPointEntity
import entity.InboxEntity
import exception.SdkException
import model.DeviceInfo
import model.DevicePreferences
import model.PushTokens
import model.SdkConfig
import sdk.SdkInstance
import model.UserAttribute
import notification.NotificationData
import org.json.JSONException
import org.json.JSONObject

/**
 * The [CoreStorage] class is responsible for storing and retrieving data in the storage.
 */
internal interface CoreStorage {
    /**
     * Returns the stored device preferences.
     */
    fun getDevicePreferences(): DevicePreferences

    /**
     * Returns the stored push tokens.
     */
    fun getPushTokens(): PushTokens

    /** Returns the app id for the current device. */
    fun getAppId(): String?

    /** Returns the authentication state for the current device. */
    @Throws(SdkException::class, JSONException::class)
    fun getAuthState(): AuthState

    /**
     * @return log enabled/disabled for the current app
     */
    fun isDebugLogging(): Boolean

    /**
     * @param value Log value enabled/disabled for the current app.
     */
    fun setDebugLogging(value: Boolean)

    /**
     * To get the stored set of tags
     * @return Set<String>
     */
    fun getTags(): Set<String>?

    /** @return The app version for the current app. */
    fun getAppVersion(): String?

    /** @return The app version name for the current app. */
    fun getAppVersionName(): String?

    /** Returns device information. */
    @Throws(JSONException::class)
    fun getDeviceInfo(): DeviceInfo?

    /** Builds and returns request payload. */
    @Throws(JSONException::class)
    fun buildRequestPayload(
        devicePreferences: DevicePreferences,
        pushTokens: PushTokens,
        sdkInstance: SdkInstance
    ): JSONObject

    /** Builds and returns the SDK object payload. */
    @Throws(JSONException::class)
    fun buildSdkJson(sdkInstance: SdkInstance): JSONObject

    /** Sets the user identifier. */
    fun setUserId(userId: String?)

    /** Returns the user identifier. */
    fun getUserId(): String

    /**
     * Inserts the data point into the local database.
     */
    fun insertDataPoint(dataPoint: DataPointEntity): Long

    /**
     * Inserts the data points in a batch into the local database.
     */
    fun insertDataPoints(dataPoints: List<DataPointEntity>): Long

    /**
     * Returns the data points from the database.
     *
     * @return [List] of [DataPointEntity] containing data point information.
     */
    fun getDataPoints(batchSize: Int): List<DataPointEntity>

    /**
     * Returns the number of stored data points.
     */
    fun getDataPointCount(): Int

    /**
     * To trim the data points if the database limit is reached
     */
    fun trimDataPoints(limitToTrim: Int)

    /**
     * To check if there are pending batches in the local database
     */
    fun hasPendingBatches(): Boolean

    /**
     * To delete the batch from the local database.
     */
    fun deleteBatch(batchEntity: BatchEntity): Int

    /**
     * Returns the batch from the database.
     *
     * @return [List] of [BatchEntity] containing batch information.
     */
    fun getBatches(batchSize: Int): List<BatchEntity>

    /**
     * Stores the provided key-value pair.
     *
     * @param key   the key to store
     * @param value the value to store
     */
    fun storeKeyValue(key: String, value: String)

    /**
     * Store the provided value as user attribute.
     *
     * @param value [UserAttribute] value to store
     */
    fun storeUserAttribute(value: UserAttribute)

    /**
     * Fetches the user attribute content from the database.
     *
     * @return value [UserAttribute] for [attributeName]
     */
    fun getUserAttribute(attributeName: String): UserAttribute?

    /**
     * Removes the provided key value pair from the cache.
     *
     * @param key the key to be removed
     */
    fun removeKeyValue(key: String)

    /**
     * To get the cached attribute from the data base
     * @return [AttributeCacheEntity]
     */
    fun getAttributeCache(attributeName: String): AttributeCacheEntity?

    /**
     * To store cache to the data base
     */
    fun updateAttributeCache(attributeCacheEntity: AttributeCacheEntity)

    /**
     * To delete cache from the data base
     */
    fun deleteAttributeCache(attributeCacheEntity: AttributeCacheEntity)

    /**
     * To clear the cache from the data base
     */
    fun clearCache()

    /**
     * To clear all the data from storage.
     */
    fun clearAll()

    /**
     * To reset the database.
     */
    fun resetDatabase()

    /**
     * To store the set of Tags
     * @param tags: Set<String>
     */
    fun storeTags(tags: Set<String>?)

    /**
     * To store inbox entity to database.
     *
     * @param inboxEntity The inbox entity to be stored.
     */
    fun insertInboxEntity(inboxEntity: InboxEntity): Long

    /**
     * To delete an inbox entity from database.
     *
     * @param id The inbox entity id.
     */
    fun deleteInboxEntity(id: Long)

    /**
     * To delete session from device
     */
    fun deleteSession(id: Long)

    /**
     * To delete all inbox entity from database.
     */
    fun clearInbox()

    /**
     * To enable or disable inbox.
     */
    fun enableInbox(enableInbox: Boolean)

    /**
     * Return true if inbox is enabled, false otherwise.
     */
    fun isInboxEnabled(): Boolean

    /** Returns the stored app install status. */
    fun getAppInstallStatus(): Boolean

    /**
     * To store AppInstallStatus status
     * @param appInstallStatus: Boolean
     */
    fun setAppInstallStatus(appInstallStatus: Boolean)

    /**
     * To store the pushToken
     * @param pushToken: String
     */
    fun setPushToken(pushToken: String?)

    /**
     * Returns the session count from local database
     */
    fun getSessionCount(): Long

    /**
     * Returns the last activity updated timestamp
     */
    fun getLastActivityTime(): Long

    /**
     * Returns the last session updated timestamp
     */
    fun getLastSessionTime(): Long

    /**
     * Returns the last sync updated timestamp
     */
    fun getLastSyncTime(): Long

    /**
     * Stores the last sync timestamp
     */
    fun setLastSyncTime(time: Long)

    /**
     * Returns the batchId from local database
     */
    fun getLastBatchId(): Long

    /**
     * Stores the batchId
     */
    fun setLastBatchId(batchId: Long)

    /**
     * Storing remote configuration into database
     */
    fun setRemoteConfig(remoteConfig: RemoteConfig?)

    /**
     * Returns the remote configuration from local database
     */
    fun getRemoteConfig(): RemoteConfig?

    /**
     * Returns the pushToken from local database
     */
    fun getPushToken(): String?

    /**
     * To clear the PushToken from database
     */
    fun clearPushToken()

    /**
     * To store instance id value
     * @param instanceId: String
     */
    fun setInstanceId(instanceId: String?)

    /**
     * Returns the Instance ID from local database
     */
    fun getInstanceId(): String

    /**
     * Stores the push enabled flag. This interface declares no matching getter.
     */
    fun setPushEnabled(isPushEnabled: Boolean)

    /**
     * Sets whether Sdk configuration has been synced with server or not
     */
    fun setIsSdkConfigSynced(isSynced: Boolean)

    /**
     * Returns whether Sdk configuration has been synced with server or not
     */
    fun isSdkConfigSynced(): Boolean

    /**
     * Sets Sdk configuration
     */
    fun setSdkConfig(sdkConfig: SdkConfig?)

    /**
     * Returns Sdk configuration from local database
     */
    @Throws(JSONException::class)
    fun getSdkConfig(): SdkConfig?

    /**
     * Store database version to storage
     */
    fun setDatabaseVersion(version: Int)

    /**
     * Returns the version written through setDatabaseVersion.
     */
    fun getDatabaseVersion(): Int

    /**
     * Returns the Device Id from local database
     */
    fun getDeviceId(): String?

    /**
     * To set the ad tracking status
     * @param enabled: Boolean
     */
    fun setAdTrackingEnabled(enabled: Boolean)

    /**
     * To set the attribute tracking status
     */
    fun setAttributeTrackingEnabled(status: Boolean)

    /**
     * Sets the status of first launch in local database
     */
    fun setFirstLaunchStatus(status: Boolean)

    /**
     * Returns the status of first launch from local database
     */
    fun isFirstLaunchStatus(): Boolean

    /**
     * Updates the given batch in local database
     */
    fun updateBatch(batch: BatchEntity): Int

    /**
     * Returns null when no notification data is available.
     */
    fun getNotificationData(): NotificationData?

    @Throws(JSONException::class)
    fun isBatchSyncEnabled(): Boolean

    /**
     * Saves the given [BatchEntity]
     */
    fun saveBatch(batch: BatchEntity): Long
}
