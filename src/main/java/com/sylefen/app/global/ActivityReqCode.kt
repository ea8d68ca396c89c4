/*
 * Request codes for telling activity results apart, each constant holding its own integer code.
 */
package com.sylefen.app.global

enum class ActivityReqCode(val reqCode: Int) {
    FILE_CHOOSE(1001),
    PHONE_CERT(1002),
    MOVE_URL(1003),
}
