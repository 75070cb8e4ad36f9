package core

import android.content.Context
import sdk.SdkInstance

/**
 * Keeps one [DataAccessor] per app id and encryption setting, so every caller of an instance
 * shares its database and preferences.
 */
object CoreInstanceProvider {

    private val dataAccessors = mutableMapOf<String, DataAccessor>()

    @Synchronized
    fun getDataAccessor(context: Context, sdkInstance: SdkInstance): DataAccessor {
        val name = sdkInstance.appId + if (sdkInstance.isStorageEncrypted) "_encrypted" else ""
        return dataAccessors.getOrPut(name) { DataAccessor(context.applicationContext, name) }
    }

    fun getRepository(context: Context, sdkInstance: SdkInstance) = CoreRepository(context, sdkInstance)

    fun isEnabled(context: Context, sdkInstance: SdkInstance): Boolean = sdkInstance.isEnabled
}
