/*
 * Checks an app update end to end under Robolectric. After serve(), MainActivity is built,
 * Updater.latest supplies the update and Updater.install commits it, and the test waits for a
 * broadcast to UpdateReceiver. It then calls UpdateReceiver directly with two statuses: a pending
 * user action must start the wrapped confirm intent, and a storage failure must show a toast.
 */
package kr.selsavex.app

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdaterTest : Kit() {
    @Test
    fun theApkStreamsIntoACommittedSessionAndTheReceiverReportsTheStatus() {
        serve()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! makes the test fail at once if latest returns null.
        Updater.install(activity, Updater.latest(activity)!!)
        // The commit hands the session's status to UpdateReceiver (Robolectric sends it without extras).
        until { shadowOf(ctx).broadcastIntents.any { it.component?.className == UpdateReceiver::class.java.name } }

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        UpdateReceiver().onReceive(ctx, Intent().putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, shadowOf(ctx).nextStartedActivity.action)
        UpdateReceiver().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "저장 공간 부족")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        // The toast is a fixed prefix followed by the EXTRA_STATUS_MESSAGE text.
        assertEquals("업데이트 설치 실패: 저장 공간 부족", ShadowToast.getTextOfLatestToast())
    }
}
