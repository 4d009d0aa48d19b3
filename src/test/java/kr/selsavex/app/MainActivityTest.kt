package kr.selsavex.app

import android.Manifest
import android.app.job.JobScheduler
import android.app.role.RoleManager
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Kit() {
    private fun open(vararg extras: Pair<String, Any>): MainActivity {
        val intent = Intent(ctx, MainActivity::class.java)
        for ((k, v) in extras) when (v) {
            is Int -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
            else -> intent.putExtra(k, v.toString())
        }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun signInStoresAGoodTokenOnlyAndBooksThePolls() {
        data.getJSONObject("me").put("enabled", false)
        serve()
        val screen = open().window.decorView
        val field = views(screen).filterIsInstance<EditText>().first()
        val button = find<Button>(screen, "로그인")

        button.performClick()
        assertTrue(texts(screen).contains("토큰을 입력해 주세요"))
        field.setText("wrong")
        button.performClick()
        until { texts(screen).contains("로그인이 필요합니다 — 토큰을 확인해 주세요") }
        assertEquals("", p.token)

        field.setText("demo-token")
        button.performClick()
        until { p.token == "demo-token" }
        assertEquals("콜리", p.botName)
        assertFalse(p.botOn)
        assertNotNull(ctx.getSystemService(JobScheduler::class.java).getPendingJob(100))
    }

    @Test
    fun settingsOnTheScreenReachPrefsAndPermissionsAreAsked() {
        shadowOf(ctx.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val activity = open()
        val screen = activity.window.decorView
        for (box in listOf("콜리 사용", "거절 대신 무음으로 울리기", "번호 미표시 전화도 AI 로", "저녁 요약", "가족 보호 모드"))
            find<CheckBox>(screen, box).performClick()
        val (_, ai, hour) = views(screen).filterIsInstance<EditText>()
        ai.setText("070-1111-2222")
        hour.setText("30")
        find<Button>(screen, "저장").performClick()
        assertEquals(listOf(true, Prefs.MODE_SILENCE, false, false, true, "070-1111-2222", 23),
            listOf(p.enabled, p.mode, p.hiddenToAi, p.eveningSummary, p.guarding, p.aiNumber, p.summaryHour))

        find<Button>(screen, "권한 요청").performClick()
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun theLogIsShownNewestFirstAndCleared() {
        p.addLog(LogItem(1_000, "+821012345678", "AI 로 넘김", "모르는 번호"))
        p.addLog(LogItem(2_000, "", "무음 처리", "번호 미표시"))
        val screen = open("tab" to 1).window.decorView
        val lines = texts(screen).filter { it.contains(" — ") }
        assertTrue(lines[0].endsWith("번호 미표시 — 무음 처리 (번호 미표시)"))
        assertTrue(lines[1].endsWith("010-1234-5678 — AI 로 넘김 (모르는 번호)"))
        assertEquals(2, lines.size)

        find<Button>(screen, "기록 지우기").performClick()
        assertTrue(p.log().isEmpty())
        assertTrue(texts(screen).none { it.contains(" — ") })
    }

    @Test
    fun aCallNoticeOpensTheHistoryWithThatCallMarked() {
        p.token = "demo-token"
        p.guarding = true
        serve()
        val screen = open("call" to "c2").window.decorView
        until { texts(screen).any { it.startsWith("어머니: ") } && texts(screen).any { it.contains("(통화 중)") } }
        val marked = texts(screen).filter { it.startsWith("▶ ") }
        assertEquals(listOf("▶ 김 선생님 — 아이가 아파 조퇴 — 바로 연락 부탁"), marked)

        p.token = "wrong"
        val refused = open("family" to true).window.decorView
        until { texts(refused).contains("로그인이 필요합니다 — 토큰을 확인해 주세요") }
    }

    @Test
    fun theUpdateNoticeReachesUpdaterInstall() {
        serve()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)   // Robolectric keeps it across tests
        val activity = open("update" to true)
        until { ShadowToast.getTextOfLatestToast() == "'콜리'의 앱 설치 허용을 켠 뒤 돌아와서 다시 눌러 주세요" }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    }
}
