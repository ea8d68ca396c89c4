package com.sylefen.app.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A menu URL for the main screen to load, and the tab that shows it.
 */
@Parcelize
class MoveUrl(var url: String? = null, var position: Int = 0) : Parcelable
