package core

import android.content.Context
import android.net.ConnectivityManager
import sdk.SdkInstance

/**
 * Decides what the SDK's core may do for one instance now.
 */
class CoreRepository(private val context: Context, private val sdkInstance: SdkInstance) {

    /**
     * A sync runs only when the instance is enabled and the device has a connected network.
     */
    @Suppress("DEPRECATION")
    fun isSyncNeeded(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return CoreInstanceProvider.isEnabled(context, sdkInstance) &&
            connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
