/*
 * Carries one push notification, filled by Gson from payload keys such as body and link_url, and
 * passed between components as a Parcelable. The has-methods treat null and empty strings alike as
 * absent, and isForeground reads the startingPoint string, which defaults to BACKGROUND.
 */
package com.sylefen.app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PushData() : Parcelable {
    @SerializedName("startingPoint")
    var startingPoint: String? = "BACKGROUND"

    @SerializedName("title")
    var title: String? = null
    @SerializedName("body")
    var message: String? = null
    @SerializedName("image_url")
    var imageUrl: String? = null
    @SerializedName("link_url")
    var moveUrl: String? = null

    @SerializedName("url")
    var url: String? = null


    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        message = parcel.readString()
        imageUrl = parcel.readString()
        moveUrl = parcel.readString()
        startingPoint = parcel.readString()
        url = parcel.readString()
    }

    fun hasMoveUrl() : Boolean {
        return moveUrl != null && moveUrl!!.isNotEmpty()
    }

    fun hasImageUrl() : Boolean {
        return imageUrl != null && imageUrl!!.isNotEmpty()
    }

    fun isForeground() : Boolean {
        // Case-insensitive comparison; a null startingPoint yields false.
        return "FOREGROUND".equals(startingPoint, false)
    }

    fun isArtsLinkerUrl() : Boolean {
        // Matches a fixed host and port inside moveUrl; a null moveUrl gives false.
        return moveUrl?.contains("192.168.55.16:8000") ?: false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(imageUrl)
        parcel.writeString(moveUrl)
        parcel.writeString(startingPoint)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun string() : String {
        // Debug text listing every field; null fields print as null.
        return "PushData(title=$title, message=$message, imageUrl=$imageUrl, moveUrl=$moveUrl, startingPoint=$startingPoint, url=$url)"
    }

    companion object CREATOR : Parcelable.Creator<PushData> {
        override fun createFromParcel(parcel: Parcel): PushData {
            return PushData(parcel)
        }

        override fun newArray(size: Int): Array<PushData?> {
            return arrayOfNulls(size)
        }
    }

    fun hasTitleAndMessage(): Boolean {
        // Both title and message must be non-null and non-empty.
        return (title != null && title!!.length > 0) && (message != null && message!!.length > 0)
    }

}
