/*
 * Two-state flag saying whether the extra tab is open or closed.
 */
package com.sylefen.app.model

enum class ExtraTabState {
    OPEN,
    CLOSE
}
