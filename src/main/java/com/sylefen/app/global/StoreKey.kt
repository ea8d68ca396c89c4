/*
 * Enumerates two keys naming stored data: FCM data and string data.
 */
package com.sylefen.app.global

enum class StoreKey {
    FCM_DATA,
    STRING_DATA
}
