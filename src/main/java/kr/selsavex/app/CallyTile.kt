/*
 * A Quick Settings tile that turns the bot's server-side enabled flag on or off without opening
 * the app. Both onStartListening and each finished toggle call update, which redraws the tile only
 * from Prefs token and botOn. A tap without a token opens MainActivity instead. Otherwise onClick
 * greys the tile, runs the server calls on a background thread, stores the server's reply in
 * botOn, and posts back to the main looper to clear working and redraw.
 */
package kr.selsavex.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlin.concurrent.thread
import org.json.JSONObject

// 빠른설정 타일 — 콜리 켜기/끄기를 앱을 열지 않고 한 번에.
// 누르면 서버에 enabled를 토글하고, 결과를 타일에 반영한다.
class CallyTile : TileService() {
    private var working = false

    override fun onStartListening() { update() }

    override fun onClick() {
        val p = Prefs(this)
        if (p.token.isEmpty()) {                       // 아직 로그인 전 — 앱에서 시작
            startActivityAndCollapse(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // working blocks a second tap from starting overlapping requests; it is set here and
        // cleared only by the callback posted to the main looper.
        if (working) return
        working = true
        // The target state is the opposite of the last stored botOn, not a fresh server read.
        val want = !p.botOn
        qsTile?.apply { state = Tile.STATE_UNAVAILABLE; subtitle = if (want) "켜는 중…" else "중지하는 중…"; updateTile() }
        thread {
            try {
                p.botOn = if (want) {
                    // 켤 때 /me 값으로 나머지 필드를 채워 함께 보낸다
                    val me = Api.call("GET", "/me", p.token)
                    val merged = JSONObject()
                        .put("name", me.optString("name").ifEmpty { p.botName })
                        .put("info", me.optString("info"))
                        .put("greeting", me.optString("greeting"))
                        .put("mode", me.optString("mode").ifEmpty { "message" })
                        .put("enabled", true)
                    // botOn becomes whatever enabled value the server echoes back, so a reply
                    // without that field stores false.
                    Api.call("POST", "/settings", p.token, merged).optBoolean("enabled")
                } else {
                    Api.call("POST", "/settings", p.token, JSONObject().put("enabled", false))
                        .optBoolean("enabled")
                }
            } catch (e: Exception) { /* 실패 시 p.botOn 유지 → update가 이전 상태로 되돌림 */ }
            Handler(Looper.getMainLooper()).post { working = false; update() }
        }
    }

    private fun update() {
        val t = qsTile ?: return
        val p = Prefs(this)
        t.label = "콜리"
        // 로그인 전이거나 꺼져 있으면 비활성, 켜져 있으면 활성.
        t.state = if (p.token.isEmpty() || !p.botOn) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        t.subtitle = when {
            p.token.isEmpty() -> "설정 필요"
            p.botOn -> "사용 중"
            else -> "사용 중지"
        }
        t.updateTile()
    }
}
