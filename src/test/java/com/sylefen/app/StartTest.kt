/*
 * Robolectric tests of the first-run flow and the Aes256 helper. The first test checks that the
 * first launch routes to PermissionActivity with a push token already stored. Agreeing records
 * consent, opens HomeActivity and finishes the consent screen. A later launch then goes straight
 * to HomeActivity. The second test round-trips mixed Latin and Korean text and expects null for
 * Base64 text that Aes256 did not produce.
 */
package com.sylefen.app

import com.sylefen.app.global.Aes256
import com.sylefen.app.global.KstUtils
import com.sylefen.app.ui.activity.HomeActivity
import com.sylefen.app.ui.activity.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun firstRunAsksConsentThenOpensTheMainScreen() {
        val next = launch()
        assertEquals(PermissionActivity::class.java.name, next.component!!.className)
        assertFalse(KstUtils.isFcmTokenEmpty())

        // The consent screen is built from the intent that launch returned, so it gets whatever
        // that intent carries.
        val consent = Robolectric.buildActivity(PermissionActivity::class.java, next).setup().get()
        consent.findViewById<android.view.View>(R.id.btn_perm_agree).performClick()
        assertTrue(KstUtils.isPermissionAgree())
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(consent.isFinishing)

        assertEquals(HomeActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun aes256EncryptsAndDecrypts() {
        val secret = Aes256.encrypt("room 1204, 한글")!!
        assertEquals("room 1204, 한글", Aes256.decrypt(secret))
        assertNull(Aes256.decrypt("bm90IGEgY2lwaGVyIHRleHQ="))
    }
}
