/*
 * Gson- and Parcelize-mapped payload holding a keyed data string and a callback name, which
 * default to empty strings, while the JSON keys level and onOff fill userLevel and pushOnOff, the
 * latter defaulting to Y.
 */
package com.sylefen.app.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
open class ScriptData(
    @SerializedName("key") var key: String = "",
    @SerializedName("data") var data: String = "",
    @SerializedName("callback") var callbackFunc: String = "",
    @SerializedName("url") var url: String? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("message") var message: String? = null,
    @SerializedName("level") var userLevel: String? = null,
    @SerializedName("onOff") var pushOnOff: String? = "Y",
    @SerializedName("uniqueId") var uniqueId: String? = null) : Parcelable
