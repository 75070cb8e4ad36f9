/*
 * Wraps one SharedPreferences file with typed reads and writes; DataAccessor builds one per
 * instance, on the file named sdk_ plus the instance name.
 */
package core

import android.content.SharedPreferences

/**
 * Reads and writes one SDK instance's SharedPreferences file.
 */
class Preferences(private val sharedPreferences: SharedPreferences) {

    fun getString(key: String, defaultValue: String?): String? = sharedPreferences.getString(key, defaultValue)

    fun getLong(key: String, defaultValue: Long): Long = sharedPreferences.getLong(key, defaultValue)

    fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>? =
        sharedPreferences.getStringSet(key, defaultValue)

    /**
     * apply() updates memory at once and disk in the background, so a following get already sees
     * the value; each put opens its own editor, so several puts are not committed together.
     */
    fun putString(key: String, value: String) = sharedPreferences.edit().putString(key, value).apply()

    fun putLong(key: String, value: Long) = sharedPreferences.edit().putLong(key, value).apply()

    fun putStringSet(key: String, value: Set<String>) = sharedPreferences.edit().putStringSet(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

    fun remove(key: String) = sharedPreferences.edit().remove(key).apply()
}
