/*
 * Opens app-private shared preferences by name. putValue writes a boolean with apply, which saves
 * in the background without reporting success.
 */
package utils

import android.content.Context
import android.content.SharedPreferences

object PreferenceHelper {
    fun getPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putValue(preferences: SharedPreferences, key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
