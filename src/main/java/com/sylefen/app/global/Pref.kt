/*
 * Process-wide wrapper around one private SharedPreferences file, for string and boolean values.
 * init must run before any other method, because the lateinit field throws until it is set. Writes
 * use apply, so they are saved asynchronously.
 */
package com.sylefen.app.global

import android.content.Context
import android.content.SharedPreferences

object Pref {
    private const val PREF_NAME = "kensington_pref"
    private lateinit var mPref: SharedPreferences

    fun init(context: Context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun saveStringValue(key: String, value: String?) {
        mPref.edit().putString(key, value).apply()
    }

    fun getStringValue(key: String, defValue: String?): String? {
        return mPref.getString(key, defValue)
    }

    fun saveBooleanValue(key: String, value: Boolean) {
        mPref.edit().putBoolean(key, value).apply()
    }

    fun getBooleanValue(key: String, defValue: Boolean): Boolean {
        return mPref.getBoolean(key, defValue)
    }
}
