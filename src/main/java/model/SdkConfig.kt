package model

/**
 * Declares SdkConfig, an empty class with no fields or methods.
 */
class SdkConfig
