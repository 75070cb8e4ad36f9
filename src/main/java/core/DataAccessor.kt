package core

import android.content.Context
import database.DatabaseAdapter

/**
 * The database and the preferences of one SDK instance, each in its own file.
 */
class DataAccessor(context: Context, name: String) {

    private val database = DatabaseAdapter(context, "sdk_$name.db")
    private val preferences = Preferences(context.getSharedPreferences("sdk_$name", Context.MODE_PRIVATE))

    fun getDatabase(): DatabaseAdapter = database

    fun getPreferences(): Preferences = preferences
}
