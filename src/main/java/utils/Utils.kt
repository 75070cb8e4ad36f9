package utils

import android.content.Context
import config.CardsConfig
import sdk.SdkInstance

object Utils {
    @JvmStatic
    fun getCurrentTimeStamp(): Long = System.currentTimeMillis()
}

/**
 * Gives the cards configuration of the instance.
 */
fun getCardsConfig(context: Context, sdkInstance: SdkInstance): CardsConfig = sdkInstance.cardsConfig
