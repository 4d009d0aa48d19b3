package kr.selsavex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.PersistableBundle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsJobTest : Kit() {
    private val kst = TimeZone.getTimeZone("Asia/Seoul")
    private val jobs = ctx.getSystemService(JobScheduler::class.java)

    private fun day(offset: Int = 0) = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).apply { timeZone = kst }
        .format(Date(System.currentTimeMillis() + offset * 86_400_000L)) + "T10:00:00+09:00"

    private fun call(id: String, vararg fields: Pair<String, Any>) =
        JSONObject().put("id", id).put("state", "done").put("from", "01098765432").put("startedAt", day())
            .apply { for ((k, v) in fields) put(k, v) }

    private fun calls(vararg c: JSONObject) = data.put("calls", JSONArray(c.toList())).also { serve() }

    private fun notice(id: Int): Notification? = notices().getNotification(id)

    private fun clearNotices() = ctx.getSystemService(NotificationManager::class.java).cancelAll()

    @Before
    fun signedIn() {
        p.token = "demo-token"
        grant(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun eachNewFinishedCallIsNotifiedOnceAfterASilentFirstPoll() {
        calls(call("old"))
        CallsJob.check(ctx)
        assertEquals(0, notices().size())

        calls(call("old"), call("scam", "scamRisk" to "높음", "urgent" to true),
            call("urgent", "urgent" to true, "who" to "김 선생님"), call("plain"), call("live", "state" to "running"))
        CallsJob.check(ctx)
        assertEquals("보이스피싱 의심 전화 — 010-9876-5432", notice("scam".hashCode())!!.title())
        assertEquals("calls", notice("scam".hashCode())!!.channelId)
        assertEquals("급한 전화 — 김 선생님", notice("urgent".hashCode())!!.title())
        assertEquals("urgent", notice("urgent".hashCode())!!.channelId)
        assertEquals("AI 비서가 받은 전화 — 010-9876-5432", notice("plain".hashCode())!!.title())
        assertEquals("plain", shadowOf(notice("plain".hashCode())!!.contentIntent).savedIntent.getStringExtra("call"))
        assertEquals(3, notices().size())

        clearNotices()
        CallsJob.check(ctx)
        assertEquals(0, notices().size())
        calls(call("live"))
        CallsJob.check(ctx)
        assertEquals(listOf("AI 비서가 받은 전화 — 010-9876-5432"), notices().allNotifications.map { it.title() })
    }

    @Test
    fun aPollJobRunsTheChecksAndBooksTheSummaryAndTheSummaryJobPostsIt() {
        calls(call("c"))
        val service = Robolectric.buildService(CallsJob::class.java).create().get()
        fun run(id: Int) = service.onStartJob(JobParameters(null, null, id, PersistableBundle(), null, null, 0,
            false, false, false, null, null, null))
        run(100)
        until { shadowOf(service).isJobFinished }
        assertTrue(p.seenInit)
        assertTrue(jobs.getPendingJob(103) != null)
        run(103)
        until { notice(103) != null }
    }

    @Test
    fun familyAlertsAreNotifiedOnceWhileGuardingAfterASilentFirstRun() {
        serve()
        CallsJob.checkFamily(ctx)
        assertFalse(p.alertsInit)
        p.guarding = true
        CallsJob.checkFamily(ctx)
        assertEquals(0, notices().size())

        data.getJSONArray("familyAlerts").put(JSONObject().put("id", "f2").put("parentName", "아버지")
            .put("scamRisk", "주의").put("from", "01011112222"))
        serve()
        CallsJob.checkFamily(ctx)
        val n = notices().allNotifications.single()
        assertEquals("가족 보호 — 아버지님께 보이스피싱 주의 전화", n.title())
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra("family", false))
        clearNotices()
        CallsJob.checkFamily(ctx)
        assertEquals(0, notices().size())
    }

    @Test
    fun theSummaryIsBookedAtItsHourInSeoulAndCancelledWhenOffOrSignedOut() {
        for (hour in listOf(7, 23)) {
            p.summaryHour = hour
            val before = System.currentTimeMillis()
            CallsJob.scheduleSummary(ctx, force = true)
            val latency = jobs.getPendingJob(103)!!.minLatencyMillis
            assertTrue(latency in 60_000..86_400_000)
            val at = Calendar.getInstance(kst).apply { timeInMillis = before + latency + 30_000 }
            assertEquals(listOf(hour, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        }
        p.eveningSummary = false
        CallsJob.scheduleSummary(ctx)
        assertNull(jobs.getPendingJob(103))
        p.eveningSummary = true
        CallsJob.scheduleSummary(ctx)
        p.token = ""
        CallsJob.scheduleSummary(ctx)
        assertNull(jobs.getPendingJob(103))
    }

    @Test
    fun theSummaryCountsTodaysFinishedCallsInBuckets() {
        val yesterday = call("e", "startedAt" to day(-1))
        calls(call("a", "who" to "김 선생님", "purpose" to "조퇴"), call("b", "category" to "영업·광고"),
            call("c", "scamRisk" to "의심"), call("d", "state" to "running"), yesterday)
        CallsJob.summary(ctx)
        val n = notice(103)!!
        assertEquals("오늘 콜리가 받은 전화 3건", n.title())
        assertEquals("회신 필요 1건 · 광고 1건 · 보이스피싱 의심 1건\n\n· 김 선생님: 조퇴",
            n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(1, shadowOf(n.contentIntent).savedIntent.getIntExtra("tab", 0))

        clearNotices()
        calls(yesterday)
        CallsJob.summary(ctx)
        assertEquals(0, notices().size())
    }

    @Test
    fun aNewerVersionIsNotifiedOnceInTwelveHours() {
        serve()
        CallsJob.checkUpdate(ctx)
        val n = notice(105)!!
        assertEquals("콜리 새 버전 1.1", n.title())
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra("update", false))
        clearNotices()
        CallsJob.checkUpdate(ctx)
        assertEquals(0, notices().size())
    }
}
