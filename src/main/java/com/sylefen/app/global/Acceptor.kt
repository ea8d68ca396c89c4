/*
 * Two-way callback with one method for accepting and one for denying.
 */
package com.sylefen.app.global

interface Acceptor {
    fun accept()

    fun deny()
}
