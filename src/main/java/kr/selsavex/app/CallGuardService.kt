/*
 * Screens incoming calls before they ring and answers each one with allow, reject or silence, as
 * chosen by Screening.decide. For a rejected or silenced call it also writes a log entry and posts
 * a notification that the AI is taking the call. When a token is stored, it schedules CallsJob
 * after every incoming call. Every decision failure ends in allowing the call.
 */
package kr.selsavex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telecom.Call
import android.telecom.CallScreeningService

/** 수신 전화를 응답 전에 가로채 [Screening.decide]로 판단하고 respondToCall로 응답한다.
 *  수신이 아닌 통화는 그대로 허용한다.
 */
class CallGuardService : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            // 발신·외부발신은 건드리지 않는다
            respondToCall(details, CallResponse.Builder().build())
            return
        }

        val p = Prefs(this)
        // The scheme-specific part of the handle is the bare number; it is null when the call has
        // no handle, and later steps use an empty string instead.
        val number = details.handle?.schemeSpecificPart
        val d = try {
            // Any exception here, including one on a null number, falls back to ALLOW so the phone
            // still rings.
            Screening.decide(this, p, number)
        } catch (_: Exception) {
            Decision(Action.ALLOW, "판단 오류")    // 판단을 못 하면 그대로 울린다
        }

        val response = when (d.action) {
            Action.ALLOW -> CallResponse.Builder().build()
            // REJECT 는 setDisallowCall(true)와 setRejectCall(true)를 함께 줘야 통화가 끊긴다.
            // 통화 기록은 남기고 알림은 띄우지 않는다.
            Action.REJECT -> CallResponse.Builder()
                .setDisallowCall(true).setRejectCall(true)
                .setSkipCallLog(false).setSkipNotification(true).build()
            Action.SILENCE -> CallResponse.Builder().setSilenceCall(true).build()
        }
        respondToCall(details, response)

        // 그대로 울린 전화가 아닌 것만 로그에 남기고 알린다.
        if (d.action != Action.ALLOW) {
            // The label reads "AI 로 넘김" for REJECT and "무음 처리" for SILENCE, and the decision's
            // reason is stored with it.
            p.addLog(LogItem(System.currentTimeMillis(), number.orEmpty(),
                if (d.action == Action.REJECT) "AI 로 넘김" else "무음 처리", d.reason))
            notifyHandoff(this, p, number.orEmpty())
        }
        // 토큰이 있으면 판단 결과와 무관하게 곧바로 폴링을 예약한다.
        if (p.token.isNotEmpty()) CallsJob.soon(this)
    }

    companion object {
        private const val CHANNEL = "handoff"

        /**
         * Posts the hand-off notice for one number; tapping it opens MainActivity and dismisses
         * the notice.
         */
        fun notifyHandoff(ctx: Context, p: Prefs, number: String) {
            // Without notification permission it returns silently and posts nothing.
            if (!Screening.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Android ignores the creation of a channel that already exists, so calling this on
            // every notice is harmless.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "콜리 진행 알림", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val open = Intent(ctx, MainActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT means every notice shares one PendingIntent.
            val pi = PendingIntent.getActivity(
                ctx, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("AI 가 전화를 대신 받고 있습니다")
                .setContentText("${Screening.format(number)} — 통화가 끝나면 용건을 알려 드립니다")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // The number's hash is the notification ID, so a second call from the same number
            // replaces the first notice; an empty number always uses ID 0.
            nm.notify(number.hashCode(), n)
        }
    }
}
