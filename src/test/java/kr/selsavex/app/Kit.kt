/*
 * What the tests share: the app's context and Prefs, the stand-in from stubs/ on a data file of
 * the test's own (stubs/backend.json with the test's changes), and a wait for background threads.
 */
package kr.selsavex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.Backend

abstract class Kit {
    val ctx: Application = RuntimeEnvironment.getApplication()
    val p = Prefs(ctx)
    val data: JSONObject = JSONObject(File("stubs/backend.json").readText()).put("apk", "../stubs/cally.apk")
    val file = File("target/backend-test.json")
    private var server: Backend? = null

    /** Writes [data] for the stand-in, and starts it on the first call. */
    fun serve() {
        file.writeText(data.toString())
        if (server == null) server = Backend(file).start()
    }

    @After fun stopServer() { server?.stop() }

    fun grant(vararg perms: String) = shadowOf(ctx).grantPermissions(*perms)

    fun notices() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    /** Runs the main looper until [done] holds: Api.async and the tile post back to it. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** The view of type [T] on the screen whose text is [text]. */
    inline fun <reified T : TextView> find(v: View, text: String) =
        views(v).filterIsInstance<T>().first { it.text.toString() == text }
}

/** Contacts and the call log have no provider in Robolectric: this one answers every query with [numbers]. */
class NumbersProvider : ContentProvider() {
    var numbers = listOf<String>()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { numbers.forEach { addRow(arrayOf<Any>(it)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
