package sdk

import config.CardsConfig
import logging.Logger

/**
 * One SDK instance of the host app, created by the app. Storage, preferences and logs are kept
 * per instance.
 */
class SdkInstance(
    val appId: String,
    val isStorageEncrypted: Boolean = false,
    val isEnabled: Boolean = true,
    val cardsConfig: CardsConfig = CardsConfig(),
) {
    @JvmField
    val logger = Logger(appId)
}
