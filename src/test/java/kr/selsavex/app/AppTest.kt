package kr.selsavex.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.TileService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest : Kit() {
    @Test
    fun startsAndRegistersItsParts() {
        val pm = ctx.packageManager
        val launch = pm.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().window.decorView
        assertTrue(texts(screen).containsAll(listOf("로그인", "콜리 사용", "권한 요청")))

        fun service(action: String) = pm.queryIntentServices(Intent(action).setPackage(ctx.packageName), 0)
            .single().serviceInfo
        assertEquals(CallGuardService::class.java.name, service("android.telecom.CallScreeningService").name)
        assertEquals(CallyTile::class.java.name, service(TileService.ACTION_QS_TILE).name)
        assertEquals(Manifest.permission.BIND_JOB_SERVICE,
            pm.getServiceInfo(ComponentName(ctx, CallsJob::class.java), 0).permission)
        pm.getReceiverInfo(ComponentName(ctx, UpdateReceiver::class.java), 0)
    }
}
