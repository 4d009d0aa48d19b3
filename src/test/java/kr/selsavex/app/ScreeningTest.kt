package kr.selsavex.app

import android.Manifest
import android.app.job.JobScheduler
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreeningTest : Kit() {
    private fun details(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING) = Call.Details(
        Call.STATE_RINGING, "call", number?.let { Uri.fromParts("tel", it, null) }, TelecomManager.PRESENTATION_ALLOWED,
        null, 0, null, 0, 0, null, 0L, null, 0, null, null, null, 0L, null, direction, 0, null)

    private fun screen(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): CallResponse {
        val service = Robolectric.buildService(CallGuardService::class.java).create().get()
        service.onScreenCall(details(number, direction))
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    private fun provider(authority: String, vararg numbers: String) =
        Robolectric.buildContentProvider(NumbersProvider::class.java).create(authority).get().also { it.numbers = numbers.toList() }

    @Test
    fun anUnknownCallIsRejectedOrSilencedLoggedAndHandedOff() {
        p.enabled = true
        p.token = "demo-token"
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        val rejected = screen("01012345678")
        assertTrue(rejected.disallowCall && rejected.rejectCall)
        assertEquals(LogItem(p.log()[0].at, "01012345678", "AI 로 넘김", "모르는 번호"), p.log()[0])
        assertEquals("AI 가 전화를 대신 받고 있습니다", notices().allNotifications.single().title())
        val jobs = ctx.getSystemService(JobScheduler::class.java)
        assertEquals(setOf(101, 102, 104), jobs.allPendingJobs.map { it.id }.toSet())

        p.mode = Prefs.MODE_SILENCE
        val silenced = screen("01099998888")
        assertTrue(silenced.silenceCall && !silenced.disallowCall)
        assertEquals("무음 처리", p.log()[0].action)
    }

    @Test
    fun outgoingCallsContactsAndAFailingDecisionRing() {
        p.enabled = true
        grant(Manifest.permission.READ_CONTACTS)
        val outgoing = screen("01012345678", Call.Details.DIRECTION_OUTGOING)
        provider(ContactsContract.AUTHORITY, "01012345678")
        val contact = screen("01012345678")
        ctx.getSharedPreferences("aicall", 0).edit().putString("enabled", "?").commit()
        val failed = screen("01099998888")   // a decision that throws lets the phone ring
        for (r in listOf(outgoing, contact, failed)) assertTrue(!r.disallowCall && !r.silenceCall && !r.rejectCall)
        assertTrue(p.log().isEmpty())
    }

    @Test
    fun decideFollowsItsRules() {
        fun decide(n: String?) = Screening.decide(ctx, p, n)
        assertEquals(Decision(Action.ALLOW, "사용 안 함"), decide(""))
        p.enabled = true
        assertEquals(Decision(Action.REJECT, "번호 미표시"), decide(null))
        p.hiddenToAi = false
        assertEquals(Decision(Action.ALLOW, "번호 미표시(통과 설정)"), decide(" "))
        assertEquals(Decision(Action.ALLOW, "콜리 AI 번호"), decide("+82-70-1234-5678"))
        assertEquals(Decision(Action.ALLOW, "주소록 권한 없음"), decide("01012345678"))

        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)
        provider(CallLog.AUTHORITY, "+82 10-1234-5678")
        assertEquals(Decision(Action.ALLOW, "최근 발신 번호"), decide("01012345678"))
        p.allowRecentOutgoing = false
        assertEquals(Decision(Action.REJECT, "모르는 번호"), decide("01012345678"))
    }

    @Test
    fun koreanNumbersAreNormalizedAndFormatted() {
        assertEquals("01012345678", Screening.normalize("+82 10-1234-5678"))
        assertEquals("01012345678", Screening.normalize("821012345678"))
        assertEquals("8212345", Screening.normalize("8212345"))
        assertEquals("010-1234-5678", Screening.format("+821012345678"))
        assertEquals("02-123-4567", Screening.format("021234567"))
        assertEquals("031-1234-5678", Screening.format("03112345678"))
        assertEquals("번호 미표시", Screening.format(""))
    }
}
