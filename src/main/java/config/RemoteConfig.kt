/*
 * Declares RemoteConfig, an empty class with no fields or methods.
 */
package config

class RemoteConfig
