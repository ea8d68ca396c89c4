/*
 * Gson-mapped set of push topic names: optional primary and secondary topics, plus default and
 * always-on topics prefilled from TopicType when the JSON omits them.
 */
package com.sylefen.app.model

import com.google.gson.annotations.SerializedName

class FcmTopic {
    @SerializedName("topicPrimary")
    var topicPrimary: String? = null
    @SerializedName("topicSecondary")
    var topicSecondary: String? = null

    @SerializedName("topics")
    @Deprecated("2020.02.03 사용하지 않음.")
    var topics: List<String> = ArrayList()

    @SerializedName("topicDefault")
    var topicDefault: String = TopicType.DEFAULT.topicType

    @SerializedName("topicAlways")
    var topicAlways: String = TopicType.DEFAULT_ALWAYS.topicType

}
