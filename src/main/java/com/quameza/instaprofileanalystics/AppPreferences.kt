/*
 * Wraps one private SharedPreferences file in which every value, whatever its type, is stored as a
 * string. The typed getters parse that string and fall back to their default when the key is
 * absent or the text can't be parsed. App.onCreate puts a single instance in storage.
 */
package com.quameza.instaprofileanalystics

import android.content.Context
import com.google.gson.Gson

/**
 * The app's settings. Every value is kept as a string, so getLong reads what storeString wrote;
 * objects are kept as JSON.
 */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun storeString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun storeInt(key: String, value: Int) = storeString(key, value.toString())

    fun storeBoolean(key: String, value: Boolean) = storeString(key, value.toString())

    fun storeObject(key: String, value: Any) = storeString(key, gson.toJson(value))

    fun getInt(key: String, default: Int) = prefs.getString(key, null)?.toIntOrNull() ?: default

    fun getLong(key: String, default: Long) = prefs.getString(key, null)?.toLongOrNull() ?: default

    /**
     * toBoolean gives true only for "true" in any letter case; any other stored text reads as
     * false, not as the default.
     */
    fun getBoolean(key: String, default: Boolean) = prefs.getString(key, null)?.toBoolean() ?: default

    fun <T> getObject(key: String, type: Class<T>, default: T?): T? =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) } ?: default

    fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        lateinit var storage: AppPreferences
    }
}
