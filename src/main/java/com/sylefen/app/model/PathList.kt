/*
 * Gson-bound wrapper around the pathList string array, which starts out empty.
 */
package com.sylefen.app.model

import com.google.gson.annotations.SerializedName

class PathList {
    @SerializedName("pathList")
    var pathList: Array<String> = arrayOf()
}
