/*
 * Decides whether an incoming call is let through, silenced or rejected, and supplies helpers to
 * normalize, compare, format and look up phone numbers. decide applies the Prefs switches, then
 * checks the number against the configured AI number, the contacts provider and optionally the
 * recent outgoing call log, and returns the first matching Decision. A number that matches none of
 * these falls to SILENCE or REJECT depending on the mode. Every number comparison goes through
 * normalize, so the +82 and domestic forms match each other.
 */
package kr.selsavex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract

object Screening {

    fun decide(ctx: Context, p: Prefs, rawNumber: String?): Decision {
        // A disabled screen allows every call before the number is even looked at.
        if (!p.enabled) return Decision(Action.ALLOW, "사용 안 함")

        // A null number becomes empty, so hidden numbers and blank strings take the same branch.
        val number = rawNumber?.trim().orEmpty()
        // 통과시키지 않을 때의 처리: silence 모드면 SILENCE, 아니면 REJECT
        val toAi = if (p.mode == Prefs.MODE_SILENCE) Action.SILENCE else Action.REJECT


        // 숨김/미표시 번호: hiddenToAi 설정이면 위 처리, 아니면 정상 통과
        if (number.isEmpty()) {
            return if (p.hiddenToAi) Decision(toAi, "번호 미표시")
            else Decision(Action.ALLOW, "번호 미표시(통과 설정)")
        }

        // 콜리 AI 번호는 정상 통과
        if (p.aiNumber.isNotEmpty() && sameNumber(number, p.aiNumber)) {
            return Decision(Action.ALLOW, "콜리 AI 번호")
        }

        // Without contacts permission, every number that is neither hidden nor the AI number is
        // allowed, so the call-log check and the unknown-number result are never reached.
        if (!granted(ctx, Manifest.permission.READ_CONTACTS)) {
            // 주소록 권한이 없으면 통과
            return Decision(Action.ALLOW, "주소록 권한 없음")
        }

        if (inContacts(ctx, number)) return Decision(Action.ALLOW, "주소록 번호")

        // The call log is queried only when allowRecentOutgoing is on, because && stops at the
        // first false.
        if (p.allowRecentOutgoing && calledRecently(ctx, number)) {
            return Decision(Action.ALLOW, "최근 발신 번호")
        }

        // 모르는 번호 → 모드에 따라 SILENCE 또는 REJECT
        return Decision(toAi, "모르는 번호")
    }

    fun granted(ctx: Context, perm: String): Boolean =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /** 번호의 주소록 이름(없으면 빈 문자열) */
    fun contactName(ctx: Context, number: String): String {
        return try {
            // This return leaves contactName directly with an empty string, so a blank number
            // never becomes an empty lookup path.
            if (number.isBlank() || !granted(ctx, Manifest.permission.READ_CONTACTS)) return ""
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            // Takes DISPLAY_NAME from the first row; a null cursor, no rows or a null name all
            // give an empty string.
            ctx.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) ?: "" else ""
            } ?: ""
        } catch (e: Exception) { "" }
    }

    private fun inContacts(ctx: Context, number: String): Boolean {
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            val projection = arrayOf(ContactsContract.PhoneLookup._ID)
            // True when the lookup returns at least one row; use closes the cursor either way.
            ctx.contentResolver.query(uri, projection, null, null, null)?.use {
                it.moveToFirst()
            } ?: false
        } catch (e: Exception) {
            true // 조회 실패 시 통과
        }
    }

    private fun calledRecently(ctx: Context, number: String, days: Int = 7): Boolean {
        if (!granted(ctx, Manifest.permission.READ_CALL_LOG)) return false
        return try {
            // With 7 days the window is 604,800,000 ms; the L suffixes make the product a Long, so
            // a larger days value cannot overflow Int.
            val since = System.currentTimeMillis() - days * 24L * 3600L * 1000L
            val projection = arrayOf(CallLog.Calls.NUMBER)
            val sel = "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} > ?"
            val args = arrayOf(CallLog.Calls.OUTGOING_TYPE.toString(), since.toString())
            ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI, projection, sel, args, "${CallLog.Calls.DATE} DESC"
            )?.use { c ->
                var checked = 0
                // Rows come newest first, and at most 300 are checked, so a match older than the
                // 300 most recent outgoing calls is not seen.
                while (c.moveToNext() && checked < 300) {
                    val n = c.getString(0) ?: ""
                    // This return leaves calledRecently from inside the use lambda, and the cursor
                    // is still closed.
                    if (sameNumber(n, number)) return true
                    checked++
                }
            }
            false
        } catch (e: Exception) { false }
    }

    /** +82(또는 11자리 이상의 82)를 0 으로 바꾼 뒤 숫자만 남긴다 (한국 번호 표기 차이 흡수) */
    fun normalize(n: String): String {
        // Example: "+82 10-1234-5678" gives "+821012345678" and then "01012345678"; "821012345678"
        // has 12 characters, so it also becomes "01012345678".
        var s = n.filter { it.isDigit() || it == '+' }
        if (s.startsWith("+82")) s = "0" + s.substring(3)
        else if (s.startsWith("82") && s.length >= 11) s = "0" + s.substring(2)
        // Drops any '+' still left, for example in a non-Korean "+1…" number.
        return s.filter { it.isDigit() }
    }

    fun sameNumber(a: String, b: String): Boolean {
        val x = normalize(a)
        val y = normalize(b)
        // Two values that normalize to empty never count as the same.
        return x.isNotEmpty() && x == y
    }

    fun format(n: String): String {
        val d = normalize(n)
        if (d.isEmpty()) return "번호 미표시"
        return when {
            // Mobile numbers: "01012345678" becomes "010-1234-5678" and "0101234567" becomes
            // "010-123-4567".
            d.matches(Regex("^01\\d{8,9}$")) -> d.replace(Regex("^(\\d{3})(\\d{3,4})(\\d{4})$"), "$1-$2-$3")
            // Seoul's two-digit area code is checked before the general rule, which would wrongly
            // split "0212345678" as "021-234-5678"; here it becomes "02-1234-5678".
            d.matches(Regex("^02\\d{7,8}$")) -> d.replace(Regex("^(02)(\\d{3,4})(\\d{4})$"), "$1-$2-$3")
            // Other three-digit prefixes: "0311234567" becomes "031-123-4567"; anything else is
            // shown as bare digits.
            d.matches(Regex("^0\\d{9,10}$")) -> d.replace(Regex("^(0\\d{2})(\\d{3,4})(\\d{4})$"), "$1-$2-$3")
            else -> d
        }
    }
}
