/*
 * Runs MainActivity under Robolectric against the TestEnv server and checks start-up routing,
 * session refresh, channel polling, top bar and drawer focus, remote keys, search and language
 * change. Most tests sign in through TestEnv, launch, then idle so asynchronous loading can
 * finish, while settle steps the drawer animation by hand. started consumes the next started
 * activity, so each check uses up one launch intent.
 */
package home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import app.player.ChannelFragment
import app.player.PlayerFragment
import app.vod.PollingCoroutine
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.presentation.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.presentation.auth.LoginActivity
import br.cdn.tv.br.stbnative.presentation.profile.ProfileActivity
import br.cdn.tv.br.stbnative.presentation.profile.language.LocaleHelper
import br.cdn.tv.br.stbnative.utils.Event
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import search.SearchFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.TestEnv

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the preferences are fetched on every read instead of once when the test is
     * constructed.
     */
    private val pref get() = context.getSharedPreferences("Storage", Context.MODE_PRIVATE)

    @Before fun setUp() { TestEnv.start() }
    @After fun tearDown() { TestEnv.stop() }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestEnv.idle(2000) }

    private fun signedIn(): MainActivity { TestEnv.signIn("ana@example.com", "secret1"); return launch() }

    /**
     * Null once no further activity was started; each call consumes the intent it returns.
     */
    private fun started(a: MainActivity) = shadowOf(a).nextStartedActivity?.component?.className

    // Nothing draws under Robolectric: step the drawer's slide as frames would.
    private fun settle(a: MainActivity) = repeat(20) {
        // computeScroll moves the drawer's slide one step forward, and 20 rounds of 100 ms cover a
        // full open or close.
        a.binding.drawerLayout.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * The fragment now in playerContainer, which tells the player screen apart from the channel
     * screen.
     */
    private fun shown(a: MainActivity) = a.supportFragmentManager.findFragmentById(a.binding.playerContainer.id)

    @Test fun withoutSessionOpensLogin() {
        // With no stored session, start-up goes straight to login.
        val a = launch()
        assertEquals(LoginActivity::class.java.name, started(a))
        assertEquals(null, started(a)) // once: the first resume does not run init() again
    }

    @Test fun updateFlagReloadsChannelsThenOpensLogin() {
        TestEnv.signIn("ana@example.com", "secret1")
        // Without rtoken the session cannot be refreshed, so this launch is expected to end at
        // login.
        pref.edit().remove("rtoken").apply()
        // Config reads the filesDir copy instead of the asset, so appending the flag here turns on
        // channel reloading for this launch.
        File(context.filesDir, "configuration.properties").appendText("\napplication.should_update_xml=true\n")
        val a = launch()
        // Channels are loaded even though the launch then falls back to login.
        assertEquals(4, a.getHomeViewModel().channels.value.size)
        assertEquals(LoginActivity::class.java.name, started(a))
    }

    @Test fun tokenSignInOpensPlayer() {
        val loginToken = TestEnv.signIn("ana@example.com", "secret1").token
        val a = launch()
        // Start-up swaps the login token for a new one and rewrites userData to match, so both
        // checks pass only after a refresh.
        assertNotEquals(loginToken, pref.getString("token", ""))
        assertEquals(pref.getString("token", ""), Gson().fromJson(pref.getString("userData", ""), AuthResponseDTO::class.java).token)
        assertEquals(4, a.getHomeViewModel().categories.value.size)
        assertEquals(4, a.getHomeViewModel().selectedChannels.value.size)
        // VOD is enabled for this account, both in preferences and on the button.
        assertTrue(pref.getBoolean("vodVisibility", false))
        assertEquals(View.VISIBLE, a.binding.vodButton.visibility)
        assertTrue(shown(a) is PlayerFragment)
    }

    @Test fun noChannelsOpensChannelFragment() {
        // With no channels on the server, the container gets ChannelFragment instead of the
        // player.
        TestEnv.server.clearChannels()
        assertTrue(shown(signedIn()) is ChannelFragment)
    }

    @Test fun refusedTokenIsClearedAndLoginOpens() {
        // The server refuses a stored but unknown refresh token, and the app removes it and opens
        // login.
        pref.edit().putString("rtoken", "bogus").apply()
        val a = launch()
        assertEquals(null, pref.getString("rtoken", null))
        assertEquals(LoginActivity::class.java.name, started(a))
    }

    @Test fun pollingReloadsChannelsUntilStopped() {
        val a = signedIn()
        assertTrue(a.isJobActive)
        // Emptying the list makes a reload visible: after one polling interval plus network
        // idling, the four channels are back.
        a.getHomeViewModel().channels.value = emptyList()
        // Advances the main looper clock by exactly one INTERVAL, which is enough for a single
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PollingCoroutine.INTERVAL))
        TestEnv.idle(1000)
        assertEquals(4, a.getHomeViewModel().channels.value.size)
        a.stopJob()
        // stopJob must both clear isJobActive and cancel loadJob.
        assertTrue(!a.isJobActive && a.loadJob!!.isCancelled)
    }

    @Test fun topBarButtons() {
        val a = signedIn()
        val b = a.binding
        // Focus alone marks a top-bar button selected and unselects the others.
        b.vodButton.requestFocus()
        assertTrue(b.vodButton.isSelected && !b.channelsButton.isSelected)
        b.groupSearch.requestFocus()
        // Passing focus through groupSearch puts SearchFragment in that container, and it stays
        // there after focus moves on to the menu button.
        b.menuButton.requestFocus()
        settle(a)
        assertTrue(b.menuButton.isSelected && a.supportFragmentManager.findFragmentById(b.groupSearch.id) is SearchFragment)
        // The VOD button starts VodActivity rather than swapping a fragment.
        b.vodButton.performClick()
        assertEquals(VodActivity::class.java.name, started(a))
        b.favoritesButton.performClick()
        // Favourites load asynchronously, and afterwards the grid holds the account's two
        // favourite channels.
        TestEnv.idle(500)
        assertEquals(View.VISIBLE, b.childMenu.visibility)
        assertEquals(2, b.channelGrid.adapter!!.itemCount)
        // The first menu click opens the category list, and the second opens ProfileActivity.
        b.menuButton.performClick()
        assertEquals(View.VISIBLE, b.categoryContainer.visibility)
        b.menuButton.performClick()
        assertEquals(ProfileActivity::class.java.name, started(a))
        // The drawer is closed first so that the channels button's effect, reopening it over the
        // player, can be seen.
        a.closeDrawer()
        b.channelsButton.performClick()
        settle(a)
        assertTrue(a.isDrawerOpen() && shown(a) is PlayerFragment)
    }

    @Test fun logosLoadFromServer() {
        val b = signedIn().binding
        // The two server images have different widths, 8 and 4, which show that each view got its
        // own image.
        assertEquals(8, (b.logoMain.drawable as BitmapDrawable).bitmap.width)
        assertEquals(4, (b.logoFooter.drawable as BitmapDrawable).bitmap.width)
    }

    @Test fun keysReachBroadcastAndEventBus() {
        val a = launch()
        var broadcast = -1
        // Local broadcasts use the CHANNEL_PLAYER action and carry the key code in KEY_CODE.
        LocalBroadcastManager.getInstance(a).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { broadcast = i.getIntExtra("KEY_CODE", 0) }
        }, IntentFilter("CHANNEL_PLAYER"))
        val subscriber = Subscriber()
        EventBus.getDefault().register(subscriber)
        // A released key goes out both as a broadcast and as an Event on the default bus, and
        // ENTER also opens the drawer.
        a.onKeyUp(KeyEvent.KEYCODE_ENTER, null)
        // EventBus delivers on the posting thread by default, so the code is already recorded when
        // the subscriber is unregistered here.
        EventBus.getDefault().unregister(subscriber)
        settle(a)
        assertEquals(KeyEvent.KEYCODE_ENTER, broadcast)
        assertEquals(KeyEvent.KEYCODE_ENTER, subscriber.code)
        assertTrue(a.isDrawerOpen())
    }

    @Test fun searchFocusesNamedChannel() {
        val a = signedIn()
        // Focusing the search group creates SearchFragment, which moves focus into its field; the
        // test then finds that field through the window's focus.
        a.binding.groupSearch.requestFocus()
        TestEnv.idle(300)
        (a.window.decorView.findFocus() as EditText).setText("Canal Esporte")
        // Both halves of the ENTER press are sent because the field reacts to a full key press.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        settle(a)
        TestEnv.idle(600)
        assertTrue(a.isDrawerOpen())
        // Adapter position 1 holds the searched channel, which ends up focused in the grid.
        assertTrue(a.binding.channelGrid.findViewHolderForAdapterPosition(1)!!.itemView.hasFocus())
    }

    @Test fun playerResumedFromAnotherScreenTakesOk() {
        TestEnv.signIn("ana@example.com", "secret1")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestEnv.idle(2000)
        // Goes through pause, stop, restart and resume, as if another screen had been on top.
        c.pause().stop().restart().resume()
        TestEnv.idle(2000)
        val a = c.get()
        // The same player fragment instance must still be shown and active after the resume.
        assertTrue(a.playerFragment === shown(a) && a.isPlayerActive)
        // DPAD_CENTER on the resumed player opens the drawer, just as OK does.
        a.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null)
        settle(a)
        assertTrue(a.isDrawerOpen())
    }

    @Test fun languageChosenInProfileRebuildsHomeOnce() {
        TestEnv.signIn("ana@example.com", "secret1")
        // As the language an earlier launch applied.
        LocaleHelper.applyLocale(context, "pt")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestEnv.idle(2000)
        // The Portuguese label is checked first so it can be compared with the English one after
        // the switch.
        assertEquals("Canais", c.get().binding.channelsButton.text.toString())
        c.pause().stop()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // A tab click followed by a short idle lets the fragment transaction run.
        profile.findViewById<View>(R.id.languageTab).performClick(); TestEnv.idle(100)
        // Choosing English sends the request; 1500 ms lets the request finish and the code be
        // stored before home resumes.
        profile.findViewById<View>(R.id.layoutEng).performClick(); TestEnv.idle(1500)
        c.restart().resume()
        TestEnv.idle(2000)
        val a = c.get()
        assertEquals("Channels", a.binding.channelsButton.text.toString())
        // Home is rebuilt in English with playback restored, and languageChanged is cleared so the
        // rebuild happens only once.
        assertTrue(a.playerFragment!!.exoPlayer.currentMediaItem != null && !pref.getBoolean("languageChanged", true))
        a.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null)
        settle(a)
        assertTrue(a.isDrawerOpen())
    }

    /**
     * Receives Event posts on the default bus and keeps the last key code; -1 means none arrived.
     */
    class Subscriber {
        var code = -1
        @Subscribe fun on(e: Event) { code = e.keyCode }
    }
}
