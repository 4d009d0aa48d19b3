/*
 * Stand-in for the two servers the app talks to, which can't be had here: the backend at Api.BASE
 * (https://backend.example/api/assistant) and the download host in Updater (https://downloads.example).
 * It is an HTTPS server (the JDK's com.sun.net.httpserver) on 127.0.0.1:443 that the tests and the
 * start run in-process; stubs/hosts and stubs/backend.p12, set in surefire's argLine, point the app's
 * host names and trust at it. Its state is one JSON data file, read on every request:
 * {"token", "me": {name, info, greeting, mode, enabled}, "calls": [...], "familyAlerts": [...],
 * "version": {versionCode, versionName, notes, url}, "apk": a file beside the data file, served at
 * /its-name}. POST /settings merges into "me" and writes the file back.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Backend(private val file: File) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    fun start() = apply {
        // The key is the trust store that the JVM is given, so client and server agree.
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val data = JSONObject(file.readText())
        val path = ex.requestURI.path
        val apk = data.optString("apk")
        when {
            path == "/version.json" -> json(ex, data.getJSONObject("version"))
            apk.isNotEmpty() && path == "/" + File(apk).name -> send(ex, 200, File(file.parentFile, apk).readBytes())
            !path.startsWith(API) -> fail(ex, 404, "없는 주소입니다: $path")
            ex.requestHeaders.getFirst("Authorization") != "Bearer " + data.getString("token") ->
                fail(ex, 401, "로그인이 필요합니다 — 토큰을 확인해 주세요")
            path == "$API/me" -> json(ex, data.getJSONObject("me"))
            path == "$API/settings" && ex.requestMethod == "POST" -> {
                val me = data.getJSONObject("me")
                val posted = JSONObject(ex.requestBody.bufferedReader().readText())
                posted.keys().forEach { me.put(it, posted.get(it)) }
                file.writeText(data.toString(2))
                json(ex, me)
            }
            path == "$API/calls" -> json(ex, JSONObject().put("items", data.optJSONArray("calls") ?: JSONArray()))
            path == "$API/family/alerts" ->
                json(ex, JSONObject().put("items", data.optJSONArray("familyAlerts") ?: JSONArray()))
            else -> fail(ex, 404, "없는 주소입니다: $path")
        }
    }

    private fun json(ex: HttpExchange, o: JSONObject) = send(ex, 200, o.toString().toByteArray())

    private fun fail(ex: HttpExchange, code: Int, detail: String) =
        send(ex, code, JSONObject().put("detail", detail).toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        const val API = "/api/assistant"
    }
}
