package config

/**
 * The cards configuration of an SDK instance.
 */
class CardsConfig
