/*
 * Holds app-wide constants: the site's base and menu URLs, the names of runtime permissions, and a
 * list of URL prefixes and fragments.
 */
package com.sylefen.app.global

import android.Manifest

const val KENSINGTON_URL = "https://m.hotel.example"
val MENU_URL = arrayOf(
    "https://m.hotel.example/",
    "https://m.hotel.example/chain",
    "https://m.hotel.example/reservation/quick",
    "https://m.hotel.example/mypage"
)
/**
 * The first menu entry doubles as the base web URL, so reordering MENU_URL changes it.
 */
val BASE_WEB_URL = MENU_URL.get(0)

@Deprecated("2020.03.04")
const val DOMAIN = "192.168.55.16:8000"

val PERMISSIONS = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.CALL_PHONE
)

val EXCEPTION_URL = arrayOf(
    "mailto",
    "file_download",
    "facebook.com__",
    "share.naver.com__",
    "intent:kakaolink",
    "tel:",
    "market:",
    "intent:",
    "intent://mvaccine",
    "blog.naver.com__"
)
