package kr.selsavex.app

import android.service.quicksettings.Tile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallyTileTest : Kit() {
    private val tile = Robolectric.buildService(CallyTile::class.java).create().get()

    private fun me() = JSONObject(file.readText()).getJSONObject("me")

    @Test
    fun withoutATokenATapOpensTheApp() {
        tile.onStartListening()
        assertEquals("설정 필요", tile.qsTile.subtitle)
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTapTurnsTheAssistantOnAndOffAndAFailureKeepsTheState() {
        p.token = "demo-token"
        p.botOn = false
        p.botName = "콜리봇"
        data.getJSONObject("me").put("enabled", false).put("name", "")
        serve()

        tile.onClick()
        until { tile.qsTile.subtitle == "사용 중" }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(listOf("콜리봇", "가게 영업시간은 10시부터 8시까지", "message", true),
            me().let { listOf(it["name"], it["info"], it["mode"], it["enabled"]) })

        tile.onClick()
        until { tile.qsTile.subtitle == "사용 중지" }
        assertFalse(me().getBoolean("enabled"))

        p.token = "wrong"
        tile.onClick()
        until { tile.qsTile.state != Tile.STATE_UNAVAILABLE }
        assertEquals(listOf(Tile.STATE_INACTIVE, "사용 중지", false), listOf(tile.qsTile.state, tile.qsTile.subtitle, p.botOn))
    }
}
