/*
 * Sends JSON requests to the backend and returns the parsed JSON reply. A call adds a Bearer token
 * only when one is given, and turns any status of 400 or above into a Fail carrying the server's
 * detail text. The blocking call must run off the main thread; async runs it on a new thread and
 * posts the result or error message back to the main looper.
 */
package kr.selsavex.app

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** 백엔드 API 호출. 토큰이 있으면 Bearer 로 보낸다. */
object Api {
    const val BASE = "https://backend.example/api/assistant"

    /**
     * Bound to the main looper, so every async callback runs on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The code holds the HTTP status; it stays 0 when the failure did not come from a response.
     */
    class Fail(msg: String, val code: Int = 0) : Exception(msg)

    /** 동기 호출 — 백그라운드 스레드에서. 400 미만 → JSON, 그 외 → Fail(detail). */
    @Throws(Fail::class)
    fun call(
        method: String,
        path: String,
        token: String = "",
        body: JSONObject? = null,
        readMs: Int = 60_000,
    ): JSONObject {
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = readMs
            c.setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // Below 400 the body comes from inputStream, otherwise from errorStream; a null stream
            // yields an empty string.
            val text = (if (code < 400) c.inputStream else c.errorStream)
                ?.use { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""
            // An empty or non-JSON body becomes an empty object, so a 2xx reply without a body
            // returns {}.
            val j = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // A 401 with {"detail":"x"} throws Fail("x", 401); with no detail the message becomes
            // "서버 오류(401)".
            if (code >= 400) throw Fail(j.optString("detail").ifEmpty { "서버 오류($code)" }, code)
            return j
        } finally {
            c.disconnect()
        }
    }

    /** 백그라운드에서 호출해 메인 스레드 콜백으로 돌려준다. */
    fun async(
        method: String,
        path: String,
        token: String = "",
        body: JSONObject? = null,
        readMs: Int = 60_000,
        done: (JSONObject?, String?) -> Unit,
    ) {
        // Every request gets its own thread, so simultaneous calls do not wait for each other.
        thread {
            try {
                val r = call(method, path, token, body, readMs)
                main.post { done(r, null) }
            } catch (e: Exception) {
                // Only server failures keep their own text; timeouts and other I/O errors become
                // the fixed connection message.
                val msg = when (e) {
                    is Fail -> e.message
                    else -> "서버에 연결할 수 없습니다 — 인터넷 연결을 확인해 주세요"
                }
                main.post { done(null, msg) }
            }
        }
    }
}
