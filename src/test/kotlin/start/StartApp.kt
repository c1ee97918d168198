package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testsupport.TestEnv
import java.io.File

/**
 * Starts the app as the launcher would, against the server stand-in:
 * `mvn test -Dtest=StartApp -Dkeys=DPAD_DOWN,ENTER` (a key name, or any other word typed as text).
 * Prints the texts on screen after each step and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = TestEnv.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        var activity: Activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>,
            launch.setClassName(context, info.name)).setup().get()
        activity = follow(activity)
        show(activity, "start")
        for (key in System.getProperty("keys", "").split(',').filter { it.isNotBlank() }) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
            if (code != KeyEvent.KEYCODE_UNKNOWN) {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            } else {
                (activity.currentFocus as? TextView)?.append(key)
            }
            activity = follow(activity)
            show(activity, key)
        }
        snapshot(activity)
        server.stop()
    }

    /** Lets the app settle and moves on to an activity it started, as Android would. */
    private fun follow(current: Activity): Activity {
        TestEnv.idle(1500)
        val next = shadowOf(current).nextStartedActivity ?: return current
        val type = Class.forName(next.component!!.className) as Class<Activity>
        return follow(Robolectric.buildActivity(type, next).setup().get())
    }

    private fun show(activity: Activity, step: String) {
        println("== $step: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString() + if (view.isFocused) "  <focus>" else "")
        else -> emptyList()
    }

    private fun snapshot(activity: Activity) {
        val root = activity.window.decorView
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/screen.png")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
    }
}
