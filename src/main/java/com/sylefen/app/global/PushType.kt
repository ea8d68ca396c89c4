/*
 * Pairs each push kind with a type code and a lookup key.
 */
package com.sylefen.app.global

enum class PushType(var type: String, var key: String) {
    CONTENT("CONTENT", "content"),
    ADVERTISE("AD", "advertise")
}
