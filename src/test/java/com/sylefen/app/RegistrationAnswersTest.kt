/*
 * Puts a JDK HttpServer on loopback port 18080 in PushServer's place. Each request is answered
 * with HTTP 200 and a JSON body whose code is taken from a per-path queue, or "200" once that
 * queue is empty or was never set. Paths are still logged in server.requests under the server's
 * lock, so changes() can read them. register() calls setDevice and returns the listener's first
 * new report as ok or error followed by the code.
 */
package com.sylefen.app

import com.belnovex.android.BelnoVexManager
import com.belnovex.android.FPConstants
import com.belnovex.android.FPUtility
import com.belnovex.android.NetworkUtility
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Answers of the push server that PushServer never gives: a scripted server in its place. */
class RegistrationAnswersTest : AppTest() {
    private val c = FPConstants.getInstance()
    /**
     * Codes queued per request path; each request consumes one.
     */
    private val script = mutableMapOf<String, MutableList<String>>()
    private val heard = mutableListOf<String>()
    private val listener = object : NetworkUtility.ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) { heard.add("ok $code") }
        override fun onError(code: String?, message: String?) { heard.add("error $code") }
    }
    private lateinit var scripted: HttpServer
    private val locale = Locale.getDefault()

    @Before
    fun scriptTheServer() {
        // PushServer is stopped first, then the scripted server answers on port 18080.
        server.stop()
        scripted = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0)
        scripted.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            // The lock matches the one changes() takes, since requests are logged on the HTTP
            // server's own thread.
            val code = synchronized(server) { server.requests.add(path); script[path]?.removeFirstOrNull() ?: "200" }
            val body = """{"code":"$code","message":"","data":{"messageIdx":"5","total":0,"tagList":[]}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        scripted.start()
    }

    @After
    fun stopTheScript() {
        scripted.stop(0)
        Locale.setDefault(locale)
    }

    /**
     * Waits until the listener has added something and returns that report.
     */
    private fun register(): String {
        val before = heard.size
        BelnoVexManager.getInstance(app).setDevice(listener)
        waitFor { heard.size > before }
        return heard[before]
    }

    /**
     * Takes the logged c.sd() and c.cdt() requests and empties the log, both under the lock.
     */
    private fun changes() = synchronized(server) { server.requests.filter { it == c.sd() || it == c.cdt() }.also { server.requests.clear() } }

    @Test
    fun aChangeIsRetriedOnBusyAndRegisteredAfreshOnGone() {
        assertEquals("ok 200", register())
        assertEquals(listOf(c.sd()), changes())

        Locale.setDefault(Locale.FRANCE)
        // Three 5301 answers produce three c.cdt() attempts, and the caller then hears error 5301.
        script[c.cdt()] = mutableListOf("5301", "5301", "5301")
        assertEquals("error 5301", register())
        assertEquals(listOf(c.cdt(), c.cdt(), c.cdt()), changes())

        Locale.setDefault(Locale.GERMANY)
        // A single 503 on c.cdt() is followed by a fresh c.sd(), and registration succeeds.
        script[c.cdt()] = mutableListOf("503")
        assertEquals("ok 200", register())
        assertEquals(listOf(c.cdt(), c.sd()), changes())
    }

    @Test
    fun aRefusedRegistrationStopsTheTagSyncAndAnswersThePage() {
        // Thirty 500 answers cover any retries, yet only one c.sd() is logged. The device stays
        // unregistered, and identity calls answer N.
        script[c.sd()] = MutableList(30) { "500" }
        val home = home()
        assertFalse(home.isFingerDidSetDevice)
        assertEquals(listOf(c.sd()), changes())
        assertEquals("javascript:cb('N')", page(home) { setPushUniqueId("""{"uniqueId":"guest-42","callback":"cb"}""") })
    }

    @Test
    fun aPushSettingThatMissesTheServerMakesTheNextRegistrationSyncFirst() {
        assertEquals("ok 200", register())
        // A failed c.spe() leaves isSyncRequired set. The next registration then starts with
        // c.di(), reports error 504 and clears the flag.
        script[c.spe()] = mutableListOf("500")
        BelnoVexManager.getInstance(app).setPushEnable(false, listener)
        waitFor { heard.last() == "error 500" }
        assertTrue(FPUtility.getInstance(app).isSyncRequired)

        synchronized(server) { server.requests.clear() }
        assertEquals("error 504", register())
        assertEquals(c.di(), synchronized(server) { server.requests.first() })
        assertFalse(FPUtility.getInstance(app).isSyncRequired)

        // With no server listening, a registration that has a new locale to send reports error -1.
        scripted.stop(0)
        Locale.setDefault(Locale.ITALY)
        assertEquals("error -1", register())
    }
}
