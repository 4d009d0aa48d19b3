/*
 * Wraps a single private SharedPreferences file with typed properties. Each getter returns the
 * stored value or a fixed default, and each setter writes asynchronously through apply. Besides
 * scalar flags, it keeps two id sets capped at 300 entries for deduplication and a JSON-encoded
 * call log capped at 50 entries, newest first. Every instance opens the same file, so short-lived
 * instances like the ones CallyTile creates per call see each other's writes.
 */
package kr.selsavex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// 작은 단말 기억 장치 — 친구 토큰, 콜리지기 설정, 온보딩 진행상태, 알림 처리 기록,
// 그리고 "콜리가 대신 받은 전화" 기록(로그).
class Prefs(ctx: Context) {
    /**
     * Using applicationContext means the instance holds no reference to the Activity or Service
     * that created it.
     */
    private val sp: SharedPreferences = ctx.applicationContext.getSharedPreferences("aicall", Context.MODE_PRIVATE)

    // ---- 통화 차단 처리 설정 ----
    var enabled: Boolean
        get() = sp.getBoolean("enabled", false)
        set(v) { sp.edit().putBoolean("enabled", v).apply() }

    var mode: String
        get() = sp.getString("mode", MODE_REJECT) ?: MODE_REJECT
        set(v) { sp.edit().putString("mode", v).apply() }

    // 안 보이는 번호도 AI로 보내기 (사용자 정책)
    var hiddenToAi: Boolean
        get() = sp.getBoolean("hiddenToAi", true)
        set(v) { sp.edit().putBoolean("hiddenToAi", v).apply() }

    // 방금 내가 건 번호는 콜리가 건드리지 않음 (콜백/예약보호)
    var allowRecentOutgoing: Boolean
        get() = sp.getBoolean("allowRecentOutgoing", true)
        set(v) { sp.edit().putBoolean("allowRecentOutgoing", v).apply() }

    // 연결할 AI 수신번호. 빈값이면 기본값(DEFAULT_AI)을 씀.
    var aiNumber: String
        get() = (sp.getString("aiNumber", "") ?: "")
            .ifEmpty { DEFAULT_AI }
        set(v) { sp.edit().putString("aiNumber", v.trim()).apply() }

    // 울림 대기 시간(초). 기본 20초.
    var ringSeconds: Int
        get() = sp.getInt("ringSeconds", 20)
        set(v) { sp.edit().putInt("ringSeconds", v).apply() }

    // ---- 친구 세션 ----
    var siteUrl: String
        get() = sp.getString("siteUrl", "") ?: ""
        set(v) { sp.edit().putString("siteUrl", v.trim()).apply() }

    /**
     * An empty token means not logged in; CallyTile opens the app instead of toggling in that
     * case.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }

    var chat: String                       // 대화 기록 JSON 배열
        get() = sp.getString("chat", "[]") ?: "[]"
        set(v) { sp.edit().putString("chat", v).apply() }

    /**
     * Starts at 0 when nothing has been stored.
     */
    var obStage: Int
        get() = sp.getInt("obStage", 0)
        set(v) { sp.edit().putInt("obStage", v).apply() }

    /**
     * CallyTile sends this as the name when the server's /me reply has an empty name.
     */
    var botName: String
        get() = sp.getString("botName", "") ?: ""
        set(v) { sp.edit().putString("botName", v).apply() }

    var myPhone: String                    // 내 전화번호
        get() = sp.getString("myPhone", "") ?: ""
        set(v) { sp.edit().putString("myPhone", v).apply() }

    // ---- 온보딩 단계 완료 플래그 ----
    var callAsked: Boolean
        get() = sp.getBoolean("callAsked", false)
        set(v) { sp.edit().putBoolean("callAsked", v).apply() }

    var forwardDone: Boolean               // 착신전환 설정 완료
        get() = sp.getBoolean("forwardDone", false)
        set(v) { sp.edit().putBoolean("forwardDone", v).apply() }

    // 착신전환 단계를 사용자가 건너뜀
    var forwardSkipped: Boolean
        get() = sp.getBoolean("forwardSkipped", false)
        set(v) { sp.edit().putBoolean("forwardSkipped", v).apply() }

    // 온보딩 완료
    var onboardDone: Boolean
        get() = sp.getBoolean("onboardDone", false)
        set(v) { sp.edit().putBoolean("onboardDone", v).apply() }

    // ---- 마지막으로 동기화한 콜리 켜짐 상태 ----
    var botOn: Boolean
        get() = sp.getBoolean("botOn", true)
        set(v) { sp.edit().putBoolean("botOn", v).apply() }

    // ---- 알림 기능 토글: 저녁 요약 + 가드 모드 ----
    var eveningSummary: Boolean
        get() = sp.getBoolean("eveningSummary", true)
        set(v) { sp.edit().putBoolean("eveningSummary", v).apply() }
    /**
     * Only the setter clamps. For example, 5 is stored as 7 and 30 as 23, while a value already in
     * storage is returned unchanged.
     */
    var summaryHour: Int
        get() = sp.getInt("summaryHour", 20)        // 7~23, 기본 20시
        set(v) { sp.edit().putInt("summaryHour", v.coerceIn(7, 23)).apply() }

    var guarding: Boolean
        get() = sp.getBoolean("guarding", false)
        set(v) { sp.edit().putBoolean("guarding", v).apply() }

    // ---- 이미 이 단말에서 알림으로 처리한 콜리지기 결과 id 집합 (중복 방지, 최근 300개까지) ----
    fun seenAlerts(): Set<String> = sp.getStringSet("seenAlerts", emptySet()) ?: emptySet()
    /**
     * takeLast follows the iteration order of the set passed in, so with 350 ids the first 50
     * iterated are dropped. The new set replaces the stored one entirely.
     */
    fun saveSeenAlerts(v: Set<String>) = sp.edit().putStringSet("seenAlerts", v.toList().takeLast(300).toSet()).apply()

    // 알림 기록 첫 동기화 완료 여부
    var alertsInit: Boolean
        get() = sp.getBoolean("alertsInit", false)
        set(v) { sp.edit().putBoolean("alertsInit", v).apply() }

    // ---- 이미 처리한 통화 id 집합 (최근 300개까지) ----
    fun seenCalls(): Set<String> = sp.getStringSet("seenCalls", emptySet()) ?: emptySet()
    /**
     * Same 300-entry trimming as saveSeenAlerts, following the iteration order of the given set.
     */
    fun saveSeenCalls(v: Set<String>) = sp.edit().putStringSet("seenCalls", v.toList().takeLast(300).toSet()).apply()
    // 통화 기록 첫 동기화 완료 여부
    var seenInit: Boolean
        get() = sp.getBoolean("seenInit", false)
        set(v) { sp.edit().putBoolean("seenInit", v).apply() }

    // ---- 콜리 처리 로그 (최신이 위로, 최대 50건) ----
    fun log(): List<LogItem> {
        // A missing key parses as an empty array; a stored string that is not valid JSON makes
        // this throw.
        val arr = JSONArray(sp.getString("log", "[]"))
        // Each entry must have a numeric at or getLong throws. Missing number, action or reason
        // fields become empty strings.
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            LogItem(o.getLong("at"), o.optString("number"), o.optString("action"), o.optString("reason"))
        }
    }

    fun addLog(item: LogItem) {
        // Prepends the new item and keeps at most 49 older ones. With 50 already stored, the
        // oldest is dropped and the count stays at 50.
        val list = (listOf(item) + log().take(49))
        val arr = JSONArray()
        // These key names must match the ones log reads back.
        list.forEach { arr.put(JSONObject().put("at", it.at).put("number", it.number).put("action", it.action).put("reason", it.reason)) }
        sp.edit().putString("log", arr.toString()).apply()
    }

    /**
     * Writes an empty JSON array rather than removing the key, so log then returns an empty list.
     */
    fun clearLog() = sp.edit().putString("log", "[]").apply()

    companion object {
        // The aiNumber getter falls back to this when the stored value is empty. Because its
        // setter trims, whitespace-only input also falls back here.
        const val DEFAULT_AI = "07012345678"   // 기본 AI 수신번호
        // Default for mode when nothing has been stored.
        const val MODE_REJECT = "reject"
        const val MODE_SILENCE = "silence"
    }
}
