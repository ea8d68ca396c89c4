// Replacement for the push server that the SDK (com.belnovex.android) talks to, which can't be had
// here: a small HTTP server on loopback that keeps devices, tokens, tags, identities, the push and
// ad flags and the message reports in memory, and answers each request from what it holds.
// Start it alone with: mvn -q exec:java -Dexec.mainClass=pushserver.PushServerKt [-Dexec.args=PORT]
package pushserver

import com.belnovex.android.FPConstants
import com.belnovex.android.dataset.DeviceInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class PushServer(port: Int = 18080) {
    class Device(val appKey: String, var token: String, var settings: Map<String, String>) {
        val tags = linkedSetOf<String>()
        var identity = ""
        var adEnable = false
        var pushEnable = true
    }

    val devices = linkedMapOf<Int, Device>()
    val openedPushes = mutableListOf<String>()
    val readMessages = mutableListOf<String>()
    val checkedMessages = mutableListOf<String>()
    val installs = mutableListOf<String>()
    val requests = mutableListOf<String>()

    private val c = FPConstants.getInstance()
    private val settingNames = listOf(c.pav(), c.paiv(), c.pov(), c.psv(), c.ptz(), c.pdc())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val body = exchange.requestBody.reader().readText()
            val answer = synchronized(this) {
                requests.add(path)
                answer(path, JsonParser.parseString(body.ifEmpty { "{}" }).asJsonObject)
            }
            val bytes = Gson().toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): PushServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun reply(code: String, message: String, data: Map<String, Any?> = emptyMap()) =
        mapOf(c.rc() to code, c.rm() to message, c.rd() to data)

    private fun answer(path: String, p: JsonObject): Map<String, Any> {
        fun s(name: String) = p.get(name)?.takeUnless { it.isJsonNull }?.asString
        val appKey = s(c.pak())
        if (appKey.isNullOrEmpty() || s(c.psk()).isNullOrEmpty()) return reply("401", "app key and secret are required")
        val settings = settingNames.associateWith { s(it) ?: "" }
        if (path == c.sd()) {
            val token = s(c.pd()) ?: return reply("400", "token is required")
            devices.entries.firstOrNull { it.value.appKey == appKey && it.value.token == token }?.let {
                return reply("504", "already registered", mapOf(c.rmi() to it.key.toString()))
            }
            val idx = (devices.keys.maxOrNull() ?: 0) + 1
            devices[idx] = Device(appKey, token, settings)
            return reply("200", "registered", mapOf(c.rmi() to idx.toString()))
        }
        if (path == c.sia()) {
            installs.add(appKey)
            return reply("200", "install logged")
        }
        val idx = s(c.pti())?.toIntOrNull()
        val device = devices[idx]?.takeIf { it.appKey == appKey } ?: return reply("404", "unknown device")
        when (path) {
            c.cdt() -> {
                device.token = s(c.pd()) ?: device.token
                device.settings = settings
                return reply("200", "changed", mapOf(c.rmi() to idx.toString()))
            }
            c.di() -> return reply("200", "device", mapOf(
                DeviceInfo.AD_ACTIVITY to if (device.adEnable) "A" else "I",
                DeviceInfo.IDENTITY to device.identity,
                c.ptz() to if (device.pushEnable) 1 else 0))
            c.dtg() -> return reply("200", "tags", mapOf(c.rtt() to device.tags.size, c.rtl() to device.tags.map { mapOf(c.ptg() to it) }))
            c.sta() -> return if (device.tags.add(s(c.ptg()) ?: "")) reply("200", "tag added") else reply("504", "tag already set")
            c.rta() -> return if (device.tags.remove(s(c.ptg()))) reply("200", "tag removed") else reply("404", "no such tag")
            c.sid() -> device.identity = s(c.pid()) ?: ""
            c.rid() -> device.identity = ""
            c.sae() -> device.adEnable = s(c.pae()) == "1"
            c.spe() -> device.pushEnable = s(c.ptz()) == "1"
            c.bc() -> {} // no unread count to reset: this replacement sends no pushes
            c.cp() -> openedPushes.add(s(c.pmt()) ?: "")
            c.rcm() -> readMessages.add("${s(c.pci())}/${s(c.pmi())}")
            c.ccm() -> checkedMessages.add("${s(c.pci())}/${s(c.pmi())}")
            else -> return reply("404", "no such path: $path")
        }
        return reply("200", "done")
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18080
    PushServer(port).start()
    println("push server on 127.0.0.1:$port")
}
