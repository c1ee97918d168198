/*
 * Runs the live player screen end to end under Robolectric, against a fresh stub server that
 * TestEnv starts before each test and stops after it. Each test signs in and may seed the last
 * channel in the "Storage" preferences. It then builds MainActivity, takes its player fragment and
 * drives it with keys, clicks and clock jumps. It checks the loaded media URI, DRM settings,
 * drawer, info bar, guide, PIN dialogs and stored preferences. Two kinds of waiting are used:
 * advance jumps the main looper clock so delayed posts fire, and TestEnv.idle moves in small steps
 * with real sleeps so network replies and the player catch up.
 */
package live

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.C
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.player.PlayerFragment
import app.vod.PollingCoroutine
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.com.cdntv.presentation.item.ProgramGuideItemView
import channel.ui.CategoryAdapter
import channel.ui.ChannelAdapter
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import testsupport.TestEnv

@RunWith(RobolectricTestRunner::class)
class PlayerFragmentTest {
    /**
     * Getters rather than stored values: TestEnv.server is lateinit and only set in setUp, so
     * reading base while the test instance is built would throw.
     */
    private val pref get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("Storage", Context.MODE_PRIVATE)
    private val base get() = TestEnv.server.url

    /**
     * A new stub per test means addCategory, setStream or expireTokens in one test never reach the
     * next.
     */
    @Before fun setUp() { TestEnv.start() }
    @After fun tearDown() { TestEnv.stop() }

    /**
     * Tokens are stored before MainActivity is built, so it starts signed in. A non-null last
     * becomes idLastChannel, which the fragment resumes. The 2 s idle lets startup requests and
     * the first media item settle, and the !! fails the test if no player fragment was created.
     */
    private fun player(email: String = "ana@example.com", password: String = "secret1", last: Int? = null): PlayerFragment {
        TestEnv.signIn(email, password)
        last?.let { pref.edit().putInt("idLastChannel", it).apply() }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestEnv.idle(2000)
        return a.playerFragment!!
    }

    /**
     * Sends only ACTION_UP straight to the activity's onKeyUp, skipping focus dispatch, so the key
     * reaches the activity's handler whichever view holds focus. Each code gets 200 ms to act
     * before the next one.
     */
    private fun key(f: PlayerFragment, vararg codes: Int) = codes.forEach {
        f.mainActivity.onKeyUp(it, KeyEvent(KeyEvent.ACTION_UP, it)); TestEnv.idle(200)
    }

    // A key as the window delivers it: to the focused view first.
    private fun press(f: PlayerFragment, code: Int) {
        // DOWN then UP through dispatchKeyEvent, unlike key, so the focused view and the open
        // drawer can consume the key before the activity sees it.
        f.mainActivity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        f.mainActivity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); TestEnv.idle(200)
    }

    /**
     * Jumps the clock by ms so every post due by then fires. It then runs 150 more 10 ms steps, so
     * the work those posts start, network or player, can finish.
     */
    private fun advance(ms: Long) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); TestEnv.idle(1500) }

    /**
     * The !! on both steps fails the test when no media item is loaded yet.
     */
    private fun uri(f: PlayerFragment) = f.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString()

    /**
     * findViewHolderForAdapterPosition gives null for rows not laid out, so asking for an unbound
     * row fails here.
     */
    private fun row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

    private fun info(f: PlayerFragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Depth-first: the view itself, then each child in order, returning the first EditText met, or
     * null when the tree has none.
     */
    private fun edit(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    // Nothing draws under Robolectric: step the drawer's slide as frames would.
    private fun settle(f: PlayerFragment) = repeat(20) {
        // Twenty steps of 100 ms give the slide 2 s of clock to finish.
        f.mainActivity.binding.drawerLayout.computeScroll(); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /**
     * Asserting here makes a drawer that fails to open fail at this point, not at a later, less
     * clear check.
     */
    private fun openDrawer(f: PlayerFragment) { f.mainActivity.toggleDrawer(true); settle(f); assertTrue(f.mainActivity.isDrawerOpen()) }

    private fun openCategory(f: PlayerFragment, i: Int) {
        openDrawer(f)
        // The 500 ms let the chosen category's channels load into the grid before the caller reads
        // it.
        row(f.mainActivity.binding.categoryList, i).performClick(); TestEnv.idle(500)
    }

    @Test fun categoryClickShowsItsChannels() {
        val f = player()
        // The category adapter holds the same fragment, so its clicks act on the player under
        // test. Position 1 in the stub's list is the sports category.
        assertSame(f, (f.mainActivity.binding.categoryList.adapter as CategoryAdapter).fragment)
        openCategory(f, 1)
        assertEquals("Esportes", pref.getString("categoryName", ""))
        assertEquals("Esportes", f.mainActivity.binding.toolbarTitle.text.toString())
        assertEquals(listOf("Canal Esporte"), (f.mainActivity.binding.channelGrid.adapter as ChannelAdapter).menuItems.map { it.name })
    }

    @Test fun channelRowPlaysAndClosesDrawer() {
        val f = player()
        openCategory(f, 0)
        val grid = f.mainActivity.binding.channelGrid
        val radio = row(grid, 1)
        // A channel row's title is number, " - ", name and a trailing space.
        assertEquals("4 - Rádio Notícias ", radio.findViewById<TextView>(R.id.title).text.toString())
        // Clicking tunes channel 4, so its URI path carries /media/c/4/, and the click also closes
        // the drawer.
        radio.performClick(); TestEnv.idle(1500); settle(f)
        assertTrue(uri(f).contains("/media/c/4/"))
        assertFalse(f.mainActivity.isDrawerOpen())
        row(grid, 0).performClick(); settle(f)
        assertTrue(f.mainActivity.isDrawerOpen())
    }

    @Test fun resumesLastChannelWithDrmAndArtwork() {
        val f = player(last = 4)
        // With idLastChannel 4 the first item is an HLS playlist URL built from the stub base with
        // the channel id and the stored token as query values.
        assertEquals("$base/media/c/4/playlist.m3u8?ch=4&t=${pref.getString("token", "")}", uri(f))
        assertEquals(C.WIDEVINE_UUID, f.exoPlayer.currentMediaItem!!.localConfiguration!!.drmConfiguration!!.scheme)
        assertEquals("$base/drm/widevine", f.exoPlayer.currentMediaItem!!.localConfiguration!!.drmConfiguration!!.licenseUri.toString())
        assertEquals(4, pref.getInt("idLastChannel", 0))
        assertNotNull(f.exoView.defaultArtwork)
        pref.edit().remove("DRM_LICENSE").apply() // none stored: the next channel asks the server for it
        // A digit only tunes after a delay, so the 1.6 s advance is what lets channel 1 load.
        key(f, KeyEvent.KEYCODE_1); advance(1_600)
        assertEquals("$base/drm/widevine", f.exoPlayer.currentMediaItem!!.localConfiguration!!.drmConfiguration!!.licenseUri.toString())
    }

    @Test fun infoBarShowsChannelThenHides() {
        val f = player()
        assertEquals(View.VISIBLE, f.infoBar!!.visibility)
        assertEquals("1", info(f, R.id.live_info_number))
        assertEquals("Canal Notícias", info(f, R.id.live_info_name))
        assertEquals("Jornal do Meio-Dia", info(f, R.id.live_info_program))
        // 2.8 s pass with no keys; key 9 then refreshes the bar with the typed number while it is
        // still visible.
        ShadowLooper.idleMainLooper(2_800, TimeUnit.MILLISECONDS)
        key(f, KeyEvent.KEYCODE_9)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals("9", info(f, R.id.live_info_number))
        assertEquals(View.VISIBLE, f.infoBar!!.visibility)
        // advance(1_000) also idles 1.5 s, so about 2.5 s after the check above the bar has gone.
        advance(1_000)
        assertEquals(View.GONE, f.infoBar!!.visibility)
    }

    @Test fun zapNumberEntryAndBack() {
        val f = player()
        // CHANNEL_UP from channel 1 names the next channel in the bar at once, but its stream only
        // loads after the 1.6 s advance.
        key(f, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("Canal Esporte", info(f, R.id.live_info_name))
        advance(1_600)
        assertTrue(uri(f).contains("/media/c/2/"))
        key(f, KeyEvent.KEYCODE_4)
        advance(1_600)
        assertTrue(uri(f).contains("/media/c/4/"))
        openDrawer(f)
        // BACK with the drawer open closes the drawer and must not finish the activity, so both
        // must be false.
        press(f, KeyEvent.KEYCODE_BACK); settle(f)
        assertFalse(f.mainActivity.isDrawerOpen() || f.mainActivity.isFinishing)
    }

    @Test fun guideListsProgrammesStillOn() {
        val f = player()
        key(f, KeyEvent.KEYCODE_GUIDE)
        assertTrue(f.isOverlayOpen)
        // Five seconds let the guide fetch and lay out its programme rows before the children are
        // read.
        advance(5_000)
        val rowList = f.programGuide.findViewById<RecyclerView>(R.id.ch_menu_program_guide_epg_channel_program_recycler_view)
        val items = (0 until rowList.childCount).map { rowList.getChildAt(it) as ProgramGuideItemView }
        assertEquals(listOf("Jornal do Meio-Dia", "Debate"), items.map { it.programSlot!!.title })
        assertTrue(items.all { it.isActivated })
    }

    private fun askPin(f: PlayerFragment, pin: String): AlertDialog {
        // Channel 3 asks the default user for a PIN. The dialog must be the fragment's own
        // pinDialog before the PIN is typed into its first EditText and confirmed.
        key(f, KeyEvent.KEYCODE_3); advance(1_600)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertSame(f.pinDialog, dialog)
        edit(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestEnv.idle(300)
        return dialog
    }

    @Test fun pinUnlocksRatedChannel() {
        val f = player()
        askPin(f, "1234")
        // The right PIN loads channel 3's DASH manifest and leaves the player out of STATE_IDLE.
        assertTrue(uri(f).contains("/media/c/3/manifest.mpd"))
        assertTrue(f.exoPlayer.playbackState != androidx.media3.common.Player.STATE_IDLE)
    }

    @Test fun wrongPinCountsDownAndAsksAgain() {
        val f = player()
        val first = askPin(f, "0000")
        // A wrong PIN shows a confirm dialog. After 10.5 s that dialog is gone and a new PIN
        // dialog instance, not the first one, is showing.
        assertTrue(f.confirmDialog!!.isShowing)
        advance(10_500)
        assertFalse(f.confirmDialog!!.isShowing)
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(f.pinDialog!!.isShowing)
    }

    @Test fun dashOnlyChannelPlaysDash() {
        // For the second account, channel 3 resumes straight into DASH with no PIN dialog ever
        // created. After CHANNEL_UP, lockFlow stays false.
        val f = player("bia@example.com", "secret2", last = 3)
        assertTrue(uri(f).startsWith("$base/media/c/3/manifest.mpd?ch=3&t="))
        assertEquals(null, f.pinDialog)
        key(f, KeyEvent.KEYCODE_CHANNEL_UP); advance(1_600)
        assertFalse(f.channelViewModel.lockFlow.value)
    }

    @Test fun unsupportedStreamTypeIsReported() {
        // A .mp4 path makes Media3 infer C.CONTENT_TYPE_OTHER. The player reports that constant's
        // value in a toast instead of playing.
        TestEnv.server.setStream(1, "/media/c/1/video.mp4?ch=1", null)
        player()
        assertEquals("Unsupported type: ${C.CONTENT_TYPE_OTHER}", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pollRenewsTokenAndFillsOpenCategory() {
        val f = player()
        openCategory(f, 0)
        val grid = f.mainActivity.binding.channelGrid
        // Expired tokens force a renewal on the next request, while the new category and channel
        // only show up through the poll.
        TestEnv.server.expireTokens()
        TestEnv.server.addCategory(7, "Infantil")
        TestEnv.server.addChannel(5, "Canal Extra", 1)
        row(grid, 1).performClick(); TestEnv.idle(1500)
        assertTrue(uri(f).contains("/media/c/1/"))
        // One poll interval later the lists refresh in place: the four categories plus the added
        // one make 5, the open grid gains the new channel at its end, and row 1 keeps focus.
        advance(PollingCoroutine.INTERVAL)
        assertEquals(5, f.mainActivity.binding.categoryList.adapter!!.itemCount)
        assertEquals("Notícias", f.channelViewModel.channelsState.value.first)
        assertEquals(listOf("Canal Notícias", "Rádio Notícias", "Canal Extra"), (grid.adapter as ChannelAdapter).menuItems.map { it.name })
        assertTrue(row(grid, 1).hasFocus())
        openDrawer(f)
        row(grid, 1).performClick(); TestEnv.idle(1500)
        assertTrue(uri(f).contains("/media/c/4/"))
    }

    @Test fun emptyCategoryShowsNoChannel() {
        // The added category is appended as position 4. Selecting it sets the title and leaves the
        // grid empty.
        TestEnv.server.addCategory(7, "Infantil")
        val f = player()
        openCategory(f, 4)
        assertEquals("Infantil", f.mainActivity.binding.toolbarTitle.text.toString())
        assertEquals(0, f.mainActivity.binding.channelGrid.adapter!!.itemCount)
    }

    @Test fun unnamedCategoryShowsItsChannels() {
        // A category with a null name still lists the channel assigned to it.
        TestEnv.server.addCategory(7, null)
        TestEnv.server.addChannel(5, "Canal Extra", 7)
        val f = player()
        openCategory(f, 4)
        assertEquals(listOf("Canal Extra"), (f.mainActivity.binding.channelGrid.adapter as ChannelAdapter).menuItems.map { it.name })
    }

    @Test fun idleStartsSleepCountdownThatKeysCancel() {
        val f = player()
        val countdown = f.requireView().findViewById<View>(R.id.live_countdown)
        // After IDLE_MS with no keys the sleep countdown shows. One DPAD_CENTER through the
        // focused button hides it again.
        advance(PlayerFragment.IDLE_MS)
        assertEquals(View.VISIBLE, countdown.visibility)
        f.mainActivity.binding.channelsButton.requestFocus()
        press(f, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.GONE, countdown.visibility)
        // A fresh idle period plus 121 s with no keys lets the countdown run out, and the activity
        // finishes.
        advance(PlayerFragment.IDLE_MS + 121_000)
        assertTrue(f.requireActivity().isFinishing)
    }
}
