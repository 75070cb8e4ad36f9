/*
 * Declares DevicePreferences, an empty class with no fields or methods.
 */
package model

class DevicePreferences
