/*
 * Checks a remote JSON file for a newer versionCode and installs the downloaded APK through a
 * PackageInstaller session. latest does blocking network I/O and returns the JSON only when it is
 * newer; that object is what install takes. install runs the permission check on the caller's
 * thread, then on a worker thread streams the APK into a session and commits it with a broadcast
 * to UpdateReceiver, which handles the result.
 */
package kr.selsavex.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 인앱 업데이트: 버전 정보 확인 → APK를 내려받아 PackageInstaller로 직접 설치.
 */
object Updater {

    private const val INFO = "https://downloads.example/version.json"
    private val main = Handler(Looper.getMainLooper())

    /**
     * Gives 0 if the lookup fails, so any positive remote versionCode counts as newer.
     */
    fun current(ctx: Context): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }.getOrDefault(0L)

    /**
     * Any network or JSON failure yields null, the same as "no update".
     */
    fun latest(ctx: Context): JSONObject? = try {
        // 10분마다 바뀌는 쿼리 값으로 캐시된 응답을 피한다
        val conn = URL("$INFO?t=${System.currentTimeMillis() / 600000}").openConnection() as HttpURLConnection
        conn.connectTimeout = 10000; conn.readTimeout = 10000
        // The finally block disconnects even when parsing throws.
        val obj = try { JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) } finally { conn.disconnect() }
        // A missing or non-numeric versionCode reads as 0, so it never counts as newer.
        if (obj.optLong("versionCode") > current(ctx)) obj else null
    } catch (e: Exception) { null }

    fun install(act: Activity, info: JSONObject) {
        // 출처불명 앱 설치 권한 확인
        if (!act.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(act, "'콜리'의 앱 설치 허용을 켠 뒤 돌아와서 다시 눌러 주세요", Toast.LENGTH_LONG).show()
            runCatching {
                act.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${act.packageName}")
                ))
            }
            // Nothing is downloaded; the user has to call install again after granting the
            // permission.
            return
        }
        Toast.makeText(act, "새 버전 ${info.optString("versionName")}을 내려받고 있습니다",
            Toast.LENGTH_SHORT).show()

        thread {
            // -1 means no session has been created yet, so the catch abandons only a real session.
            var sessionId = -1
            try {
                val pi = act.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(act.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    // On Android 12 and later this asks the system to skip confirmation; if the
                    // system still needs it, the result arrives as PENDING_USER_ACTION.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)

                sessionId = pi.createSession(params)
                pi.openSession(sessionId).use { s ->
                    // 다운로드를 세션에 직접 스트리밍(중간 파일 없음)
                    val apkUrl = info.optString("url").ifEmpty {
                        "https://downloads.example/latest.apk"   // url이 비어 있으면 기본 APK 주소
                    }
                    val conn = URL(apkUrl).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000; conn.readTimeout = 60000
                    try { conn.inputStream.use { input ->
                        s.openWrite("cally.apk", 0, -1).use { out ->
                            input.copyTo(out)
                            // Flushes the written bytes to storage before the session is
                            // committed.
                            s.fsync(out)
                        }
                    } } finally { conn.disconnect() }
                    // Using sessionId as the request code gives each session its own
                    // PendingIntent, and FLAG_MUTABLE lets the installer add its status extras to
                    // the broadcast.
                    val pending = PendingIntent.getBroadcast(
                        act, sessionId,
                        Intent(act, UpdateReceiver::class.java).setPackage(act.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                    s.commit(pending.intentSender)
                }
                // (이후 설치 확인 화면은 UpdateReceiver가 PENDING_USER_ACTION 으로 자동 오픈)
            } catch (e: Exception) {
                // Abandons the partly written session so it is not left open.
                if (sessionId >= 0) runCatching { act.packageManager.packageInstaller.abandonSession(sessionId) }
                // The toast is posted to the main looper because this code runs on the worker
                // thread.
                main.post {
                    Toast.makeText(act, "업데이트를 내려받지 못했습니다. 소개 페이지에서 직접 내려받아 주세요",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
