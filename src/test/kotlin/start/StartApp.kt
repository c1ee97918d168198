/*
 * Runs as a JUnit test but acts as a scripted walkthrough. It finds the launcher activity through
 * the package manager and builds it. For each word in the keys property it sends a key, or typed
 * text, to whichever window has input focus, then prints what is visible. follow keeps a back
 * stack of ActivityControllers by hand: it moves to activities the app starts, pops finished ones
 * and picks up an activity that recreated itself. show and texts walk the view tree for text and
 * focus, and snapshot draws the last screen, with any dialog, to a PNG.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import testsupport.TestEnv
import java.io.File

/**
 * Starts the app as the launcher would, against the server stand-in:
 * `mvn test -Dtest=StartApp -Dkeys=DPAD_DOWN,ENTER` (a key name, or any other word typed as text).
 * Prints the texts on screen after each step and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartApp {

    @Test
    fun start() {
        // The stub is started here and stopped at the end of start, as the class has no @Before or
        // @After.
        val server = TestEnv.start()
        // A TV has no touch screen: focus moves to any focusable view, buttons included.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws when the package declares no launcher activity.
        val info = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        // The launch intent carries the resolved class, so the activity receives it as from a
        // launcher.
        tasks += Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launch.setClassName(context, info.name)).setup()
        var activity = follow(tasks.last().get())
        show(activity, "start")
        // Blank items are dropped: an empty property runs no steps, and "A,,B" runs two.
        for (key in System.getProperty("keys", "").split(',').filter { it.isNotBlank() }) {
            // A word that is not a key name gives KEYCODE_UNKNOWN and is typed into the focused
            // field instead.
            val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
            // A dialog shown on top (the PIN, say) takes the keys, as its window has the input focus.
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val window: Window.Callback = dialog ?: activity
            val root = dialog?.window?.decorView ?: activity.window.decorView
            // With no focused view the key would reach no view, so focus goes to the first
            // focusable one.
            if (focused(root) == null) root.requestFocus(View.FOCUS_DOWN)
            if (code != KeyEvent.KEYCODE_UNKNOWN) {
                // Kotlin's or evaluates both sides, so the UP event is always sent; the key counts
                // as handled if either event was.
                val handled = window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) or
                    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                // An arrow no view takes moves focus, as the window does on a device.
                val direction = arrows[code]
                // Only for an unhandled arrow, so a view that moves focus itself is not moved
                // twice.
                if (!handled && direction != null) focused(root)?.focusSearch(direction)?.requestFocus()
            } else {
                (focused(root) as? EditText)?.append(key)
            }
            // Following after every step picks up an activity the key started or finished.
            activity = follow(activity)
            show(activity, key)
        }
        // The server is stopped only after the screenshot, which catches its own errors.
        snapshot(activity)
        server.stop()
    }

    /**
     * Maps each arrow key to the focus direction the window would search in.
     */
    private val arrows = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT
    )

    /** The back stack: the activity on screen last. */
    private val tasks = ArrayList<ActivityController<out Activity>>()

    /** Lets the app settle and moves on to an activity it started, or back to the one below a finished one, as Android would. */
    private fun follow(current: Activity): Activity {
        // Nothing draws under Robolectric: step the views' scrolling (the drawer's slide) as frames would.
        repeat(30) { TestEnv.idle(50); scroll(current.window.decorView) }
        // An activity that recreated itself (a new language, say) is a new instance.
        if (current !== tasks.last().get()) return follow(tasks.last().get())
        // Without touch, the window gives focus to its first focusable view.
        if (focused(current.window.decorView) == null) current.window.decorView.requestFocus(View.FOCUS_DOWN)
        // Started intents queue on the shadow; each call takes the next one.
        val next = shadowOf(current).nextStartedActivity
        if (next == null) {
            // A finishing activity with nothing below it stays as the result, so show can report
            // that the app has closed.
            if (!current.isFinishing || tasks.size < 2) return current
            // The finished top is destroyed and the one below is restarted and resumed, then
            // followed in case it starts or finishes something too.
            tasks.removeAt(tasks.size - 1).pause().stop().destroy()
            return follow(tasks.last().restart().resume().get())
        }
        // The current activity only pauses and stops, staying on the stack for a later back.
        tasks.last().pause().stop()
        // CLEAR_TASK destroys every activity below before the new one is pushed.
        if (next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) tasks.onEach { it.destroy() }.clear()
        val type = Class.forName(next.component!!.className) as Class<Activity>
        println("  -> ${type.simpleName}")
        // The started intent is passed on so the new activity sees its extras.
        tasks += Robolectric.buildActivity(type, next).setup()
        return follow(tasks.last().get())
    }

    /**
     * Recurses over the whole tree, since the scrolling view may sit anywhere under the decor
     * view.
     */
    private fun scroll(view: View) {
        view.computeScroll()
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { scroll(group.getChildAt(it)) } }
    }

    /**
     * Depth-first; returns the first focused view met, or null when nothing in the tree has focus.
     */
    private fun focused(view: View): View? = if (view.isFocused) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { focused(group.getChildAt(it)) } }

    private fun show(activity: Activity, step: String) {
        // Only views with a resource id that are not TextViews are named here; focused text is
        // marked inline by texts.
        val focus = focused(activity.window.decorView)?.takeIf { it.id > 0 && it !is TextView }?.let { "  (focus: ${it.resources.getResourceEntryName(it.id)})" }
        println("== $step: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished: the app is closed)" else ""}${focus ?: ""}")
        (texts(activity.window.decorView) + (dialog()?.let { texts(it) } ?: emptyList())).forEach { println("  $it") }
    }

    /** A dialog shown on top has its own window. */
    private fun dialog(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /**
     * Hidden views and their subtrees print nothing.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // A TextView with blank text prints its hint in brackets. It is marked focused when it, or
        // its parent such as a button row, holds focus.
        view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank()) ->
            listOf((if (view.text.isNotBlank()) view.text else "[${view.hint}]").toString() +
                if (view.isFocused || (view.parent as View).isFocused) "  <focus>" else "")
        else -> emptyList()
    }

    private fun snapshot(activity: Activity) {
        val root = activity.window.decorView
        try {
            // Both sides are coerced to at least 1 because createBitmap rejects zero sizes, as
            // before layout.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            // The dialog window is centred on the screen image: a 600-wide dialog on a 1000-wide
            // root is shifted 200 right.
            dialog()?.let { canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f); it.draw(canvas) }
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/screen.png")
        } catch (e: Throwable) {
            // Any failure is printed instead of thrown, so the run still reaches server.stop.
            println("no screenshot: $e")
        }
    }
}
