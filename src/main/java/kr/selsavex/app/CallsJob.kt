/*
 * Polls the server for calls the AI assistant answered and posts a notification for each new
 * finished one. It also polls family scam alerts and app updates, and posts a once-a-day summary
 * of today's calls. The companion holds the scheduling entry points: schedule sets up the periodic
 * poll, soon adds three one-shot delayed polls, and scheduleSummary books the daily summary job.
 * Every job, periodic or one-shot, lands in onStartJob, which uses the job id to choose between
 * the summary and the poll. Seen-id sets kept in Prefs make sure each call or alert is notified
 * only once.
 */
package kr.selsavex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 로컬 잡: AI 비서가 받은 전화를 폴링해 새 것만 알림.
 * 빠른 확인이 필요한 순간은 soon()의 지연 체크 예약으로 보완.
 */
class CallsJob : JobService() {
    /**
     * The work runs on a new thread and the method returns true, so the job stays active until
     * jobFinished is called at the end of that thread.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        thread {
            // The summary job shares this service with the poll jobs, so the job id is the only
            // thing that selects the work.
            if (params.jobId == SUMMARY) {
                try { summary(this) } catch (e: Exception) {}
                // force is needed because the job that just ran may still count as pending, which
                // would make a plain call return without booking the next day.
                scheduleSummary(this, force = true)   // 다음 요약 시각으로 다시 예약
            } else {
                // Each step has its own try, so a failure in the call poll does not skip the
                // family or update checks.
                try { check(this) } catch (e: Exception) {}
                try { checkFamily(this) } catch (e: Exception) {}
                try { checkUpdate(this) } catch (e: Exception) {}
                // Because this runs on every poll, turning the evening summary on or off in Prefs
                // takes effect within one poll cycle.
                scheduleSummary(this)   // 매 폴링마다 요약 잡 예약을 보장
            }
            jobFinished(params, false)
        }
        return true
    }

    /**
     * Returning true asks the system to reschedule work that was stopped before jobFinished.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        private const val PERIODIC = 100
        private const val CHANNEL = "calls"

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java)
            // Returns early when the periodic job already exists, so repeated calls never restart
            // its 15-minute period.
            if (js.getPendingJob(PERIODIC) != null) return
            runCatching {
                js.schedule(
                    JobInfo.Builder(PERIODIC, ComponentName(ctx, CallsJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(15 * 60_000L)
                        .setPersisted(false)
                        .build()
                )
            }
        }

        /** 기록이 저장될 시간을 두고 세 번 나눠 확인 예약. */
        fun soon(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java)
            for ((id, delay) in listOf(101 to 90_000L, 102 to 180_000L, 104 to 300_000L))
                runCatching {
                    js.schedule(
                        JobInfo.Builder(id, ComponentName(ctx, CallsJob::class.java))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setMinimumLatency(delay)
                            .setOverrideDeadline(delay + 120_000)
                            .build()
                    )
                }
        }

        /**
         * A call is notified when its id is absent from the saved seen set. The new ids are merged
         * into that set afterwards, so the next poll treats them as old.
         */
        fun check(ctx: Context) {
            val p = Prefs(ctx)
            if (p.token.isEmpty()) return
            val j = Api.call("GET", "/calls", p.token)
            val items = j.optJSONArray("items") ?: return
            val seen = p.seenCalls()
            // On the very first poll after login the seen set is empty and seenInit is false.
            // Every existing call is then recorded silently, so old history does not flood the
            // user with notifications.
            val firstTime = seen.isEmpty() && !p.seenInit
            val now = mutableSetOf<String>()
            for (i in 0 until items.length()) {
                val c = items.getJSONObject(i)
                val id = c.optString("id")
                // A running call is kept out of the now set, so a later poll still sees it as new
                // once it has ended and notifies it then.
                if (c.optString("state") == "running") continue   // 아직 통화 중 — 끝난 뒤 통지
                now.add(id)
                if (!firstTime && id !in seen) notifyCall(ctx, c)
            }
            // The union keeps ids that have dropped off the server list, so a call that reappears
            // later is not notified again.
            p.saveSeenCalls(seen - now + now)
            p.seenInit = true
        }

        /** 소리 + 강한 진동을 채널 단위로 지정한 알림 채널. */
        private fun loudChannel(nm: NotificationManager, id: String, name: String) {
            val ch = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ch.setSound(uri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            ch.enableVibration(true)
            ch.vibrationPattern = longArrayOf(0, 800, 300, 800, 300, 800)
            nm.createNotificationChannel(ch)
        }

        private fun notifyCall(ctx: Context, c: JSONObject) {
            if (!Screening.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) return
            ctx.getSystemService(NotificationManager::class.java).apply {
                createNotificationChannel(
                    NotificationChannel(CHANNEL, "AI 비서가 받은 전화", NotificationManager.IMPORTANCE_HIGH))
                loudChannel(this, CH_URGENT, "급한 전화 (소리·진동 강하게)")
            }
            // A high scam risk takes priority: an urgent call with scamRisk "높음" gets the scam
            // title but stays on the normal channel, not the loud one.
            val scam = c.optString("scamRisk") == "높음"
            val urgent = !scam && c.optBoolean("urgent")
            // The name falls back in order: the server's who, then the formatted from number, then
            // a fixed placeholder text.
            val who = c.optString("who").ifEmpty { Screening.format(c.optString("from")).ifEmpty { "번호 확인 불가" } }
            val title = when {
                scam -> "보이스피싱 의심 전화 — $who"
                c.optBoolean("urgent") -> "급한 전화 — $who"
                else -> "AI 비서가 받은 전화 — $who"
            }
            // The call id's hashCode serves as both the request code and the notification id. A
            // repeat notification for the same call therefore replaces the earlier one, and each
            // call keeps its own PendingIntent extras.
            val pi = PendingIntent.getActivity(
                ctx, c.optString("id").hashCode(),
                Intent(ctx, MainActivity::class.java).putExtra("call", c.optString("id")),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val text = c.optString("purpose").ifEmpty { "용건을 확인하지 못했습니다" }
            ctx.getSystemService(NotificationManager::class.java).notify(
                c.optString("id").hashCode(),
                Notification.Builder(ctx, if (urgent) CH_URGENT else CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_call_missed)
                    .setCategory(if (urgent) Notification.CATEGORY_ALARM else Notification.CATEGORY_MESSAGE)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi).setAutoCancel(true).build())
        }

        // ---- 앱 업데이트: 새 버전이 있으면 버전마다 한 번만 알림 ----

        fun checkUpdate(ctx: Context) {
            val sp = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)
            // Throttles the check to at most once every 12 hours. The timestamp is written before
            // Updater.latest runs, so a failed fetch also waits the full 12 hours before the next
            // try.
            if (System.currentTimeMillis() - sp.getLong("checkedAt", 0) < 12 * 3_600_000L) return
            sp.edit().putLong("checkedAt", System.currentTimeMillis()).apply()
            val v = Updater.latest(ctx) ?: return
            val notified = sp.getLong("notified", 0)
            // Only a versionCode greater than the last one notified passes. For example, after
            // notifying 42, another 42 or a 41 is skipped and 43 is shown.
            if (v.optLong("versionCode") <= notified) return            // 이미 알린 버전
            // The version is recorded before the permission check, so a version seen while
            // notifications are denied is never shown later.
            sp.edit().putLong("notified", v.optLong("versionCode")).apply()
            if (!Screening.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("update", "앱 업데이트", NotificationManager.IMPORTANCE_DEFAULT))
            val pi = PendingIntent.getActivity(
                ctx, 105, Intent(ctx, MainActivity::class.java).putExtra("update", true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            nm.notify(105, Notification.Builder(ctx, "update")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("콜리 새 버전 ${v.optString("versionName")}")
                .setContentText(v.optString("notes").ifEmpty { "눌러서 업데이트" })
                .setContentIntent(pi).setAutoCancel(true).build())
        }

        // ---- 가족 보호 모드: 가족의 보이스피싱 의심 전화 알림을 폴링해 통지 ----

        fun checkFamily(ctx: Context) {
            val p = Prefs(ctx)
            // Runs only while guarding is on and a token exists.
            if (p.token.isEmpty() || !p.guarding) return
            val items = Api.call("GET", "/family/alerts", p.token).optJSONArray("items") ?: return
            val seen = p.seenAlerts()
            // Unlike check, only the alertsInit flag decides the first run, and all alerts present
            // on that run are stored without notification.
            val firstTime = !p.alertsInit
            val now = mutableSetOf<String>()
            for (i in 0 until items.length()) {
                val a = items.getJSONObject(i)
                val id = a.optString("id")
                now.add(id)
                if (!firstTime && id !in seen) notifyFamily(ctx, a)
            }
            p.saveSeenAlerts(seen - now + now)
            p.alertsInit = true
        }

        private fun notifyFamily(ctx: Context, a: JSONObject) {
            if (!Screening.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            loudChannel(nm, CH_FAMILY, "가족 보호 — 보이스피싱 의심 전화")
            val name = a.optString("parentName").ifEmpty { "가족" }
            val title = "가족 보호 — ${name}님께 보이스피싱 ${if (a.optString("scamRisk") == "높음") "의심" else "주의"} 전화"
            // Blank parts are dropped, so a missing purpose or reason leaves no empty line in the
            // text.
            val text = listOf(a.optString("purpose"), a.optString("scamReason"),
                "발신 ${Screening.format(a.optString("from")).ifEmpty { "번호 미표시" }}")
                .filter { it.isNotBlank() }.joinToString("\n")
            // The "f" prefix keeps family request codes and notification ids apart from call
            // notifications whose ids are the same string.
            val pi = PendingIntent.getActivity(
                ctx, ("f" + a.optString("id")).hashCode(),
                Intent(ctx, MainActivity::class.java).putExtra("family", true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            nm.notify(("f" + a.optString("id")).hashCode(),
                Notification.Builder(ctx, CH_FAMILY)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(Notification.BigTextStyle().bigText("$text\n\n${name}님께 바로 연락해 송금·앱 설치·인증번호 요구에 응하지 않도록 확인해 주세요."))
                    .setContentIntent(pi).setAutoCancel(true).build())
        }

        // ---- 저녁 요약: 하루 한 번, 오늘 받은 전화를 묶어서 보고 ----

        private val KST = java.util.TimeZone.getTimeZone("Asia/Seoul")
        private const val CH_URGENT = "urgent"
        private const val CH_SUMMARY = "summary"
        private const val CH_FAMILY = "family"
        private const val SUMMARY = 103

        fun scheduleSummary(ctx: Context, force: Boolean = false) {
            val p = Prefs(ctx)
            val js = ctx.getSystemService(JobScheduler::class.java)
            // When the summary is off or the user is logged out, any booked summary job is
            // cancelled, and the poll's later calls keep it cancelled.
            if (!p.eveningSummary || p.token.isEmpty()) { js.cancel(SUMMARY); return }
            // force: 이미 예약된 요약 잡이 있어도 다시 예약
            if (!force && js.getPendingJob(SUMMARY) != null) return
            val now = java.util.Calendar.getInstance(KST)
            val target = (now.clone() as java.util.Calendar).apply {
                set(java.util.Calendar.HOUR_OF_DAY, p.summaryHour)
                set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
                // A target hour that has already passed today moves to tomorrow. For example, with
                // summaryHour 21 at 22:10 KST, the target becomes tomorrow 21:00 and the delay is
                // 22 h 50 min.
                if (!after(now)) add(java.util.Calendar.DATE, 1)
            }
            // The floor stops an immediate run. At 20:59:30 with hour 21, the raw delay of 30 s
            // becomes 60 s.
            val delay = (target.timeInMillis - now.timeInMillis).coerceAtLeast(60_000)
            // 네트워크 조건 + 20분 윈도로 지정 시각 무렵 예약
            runCatching {
                js.schedule(JobInfo.Builder(SUMMARY, ComponentName(ctx, CallsJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay + 20 * 60_000)
                    .build())
            }
        }

        fun summary(ctx: Context) {
            val p = Prefs(ctx)
            if (p.token.isEmpty() || !p.eveningSummary) return
            if (!Screening.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) return
            val items = Api.call("GET", "/calls", p.token).optJSONArray("items") ?: return
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.KOREA)
                .apply { timeZone = KST }
            val today = fmt.format(java.util.Date())
            var total = 0; var ads = 0; var scams = 0
            val reply = mutableListOf<String>()
            for (i in 0 until items.length()) {
                val c = items.getJSONObject(i)
                // Only finished calls whose startedAt text begins with today's KST date, as
                // yyyy-MM-dd, are counted.
                if (!c.optString("startedAt").startsWith(today)) continue
                if (c.optString("state") == "running") continue
                total++
                when {
                    // Each call falls into one bucket only: scam ("높음" or "의심") first, then the ad
                    // category, and everything else goes to the reply list.
                    c.optString("scamRisk") in listOf("높음", "의심") -> scams++
                    c.optString("category") == "영업·광고" -> ads++
                    else -> {
                        val num = c.optString("from")
                        // A name from the device contacts comes first, then the server's who, then
                        // the formatted number.
                        val name = Screening.contactName(ctx, num).ifEmpty { c.optString("who") }
                            .ifEmpty { Screening.format(num) }
                        reply.add("· $name: ${c.optString("purpose").ifEmpty { "용건 확인 불가" }}")
                    }
                }
            }
            // total also counts scams and ads, so one counted ad call still triggers a summary.
            if (total == 0) return   // 받은 전화가 없으면 조용히
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CH_SUMMARY, "저녁 요약", NotificationManager.IMPORTANCE_DEFAULT))
            // The header counts every bucket in full, while the expanded text below it lists at
            // most the first six reply lines.
            val head = "회신 필요 ${reply.size}건 · 광고 ${ads}건 · 보이스피싱 의심 ${scams}건"
            val pi = PendingIntent.getActivity(
                ctx, SUMMARY, Intent(ctx, MainActivity::class.java).putExtra("tab", 1),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            nm.notify(SUMMARY, Notification.Builder(ctx, CH_SUMMARY)
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("오늘 콜리가 받은 전화 ${total}건")
                .setContentText(head)
                .setStyle(Notification.BigTextStyle().bigText(
                    head + (if (reply.isEmpty()) "" else "\n\n" + reply.take(6).joinToString("\n"))))
                .setContentIntent(pi).setAutoCancel(true).build())
        }
    }
}
