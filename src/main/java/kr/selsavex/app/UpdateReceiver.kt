/*
 * Receives the result broadcast of the install session that Updater.install commits. When the
 * system needs confirmation, it opens the confirmation activity it was handed; success does
 * nothing; any other status shows a toast with the installer's message.
 */
package kr.selsavex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // 사용자 확인이 필요하면 설치 확인 화면을 연다
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A receiver context has no task of its own, so the activity needs NEW_TASK.
                if (confirm != null) runCatching { ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> { /* 설치 완료 */ }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Toast.makeText(ctx, "업데이트 설치 실패: ${msg ?: "알 수 없는 오류"}",
                    Toast.LENGTH_LONG).show()
            }
        }
    }
}
