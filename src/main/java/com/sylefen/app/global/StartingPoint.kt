/*
 * Two app states whose names match PushData's startingPoint string values.
 */
package com.sylefen.app.global

enum class StartingPoint {
    BACKGROUND,
    FOREGROUND
}
