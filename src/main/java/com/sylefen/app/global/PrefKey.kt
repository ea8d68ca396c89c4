/*
 * Names the keys under which values are saved in Pref. Code passes value, the key string, not the
 * enum name.
 */
package com.sylefen.app.global

enum class PrefKey(val value: String) {
    USER_ID("user_id"),
    USER_PWD("user_pwd"),
    FCM_TOKEN("fcm_token"),
    PERMISSION_AGREE("permission_agree"),
    IP("dev_ip"),
    PORT("dev_port"),
    LATITUDE("latitude"),
    LONGITUDE("longitude"),
    MAIN_URL_LAST_PATH("main_url_last_path"),
    RECEIVE_PUSH("receive_push"),
    RECEIVE_ADPUSH("receive_adpush"),
    FCM_TOPICS("fcm_topics"),
    /**
     * These two keys equal their constant names.
     */
    TOPIC_DEFAULT_ALL("TOPIC_DEFAULT_ALL"),
    TOPIC_DEFAULT_INDIVISUAL("TOPIC_DEFAULT_INDIVISUAL"),
    FINGER_TAG("finger_tag"),
    APP_ISBACK("app_is_background"),
}
