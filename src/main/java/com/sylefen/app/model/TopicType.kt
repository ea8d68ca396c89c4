/*
 * Topic name strings; createTopicByUserLevel prefixes a level, so "3" becomes "A3".
 */
package com.sylefen.app.model

enum class TopicType(val topicType: String) {
    DEFAULT("A"),
    DEFAULT_ALWAYS("AA"),
    USER_TOPIC_PREFIX("A"),
    ;

    fun createTopicByUserLevel(level: String): String {
        return USER_TOPIC_PREFIX.topicType + level
    }
}
