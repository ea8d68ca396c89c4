/*
 * Wraps one shared Gson instance, built with default settings, for JSON conversion. The Class
 * overloads suit plain types, and the Type overloads carry generic type information. The
 * raw-resource overloads read a bundled JSON resource and close its reader through use, even when
 * parsing throws.
 */
package com.sylefen.app.global

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.InputStreamReader
import java.io.Reader
import java.lang.reflect.Type

object GsonUtils {

    private val GSON = createGson()

    fun createGson(): Gson {
        return GsonBuilder().create()
    }

    fun toJson(any: Any): String {
        return GSON.toJson(any)
    }

    fun <V> fromJson(json: String, type: Class<V>): V {
        return GSON.fromJson(json, type)
    }

    /**
     * Pass a Type, such as one from a TypeToken, when V is generic, for example a List of a model
     * class.
     */
    fun <V> fromJson(json: String, type: Type): V {
        return GSON.fromJson<V>(json, type)
    }

    fun <V> fromJson(reader: Reader, type: Class<V>): V {
        return GSON.fromJson(reader, type)
    }

    fun <V> fromJson(reader: Reader, type: Type): V {
        return GSON.fromJson<V>(reader, type)
    }

    fun <V> fromJson(context: Context, rawFile: Int, type: Class<V>): V {
        val reader = context.resources.openRawResource(rawFile)
        return InputStreamReader(reader).use { fromJson(it, type) }
    }

    fun <V> fromJson(context: Context, rawFile: Int, type: Type): V {
        val reader = context.resources.openRawResource(rawFile)
        return InputStreamReader(reader).use { fromJson<V>(it, type) }
    }


}
