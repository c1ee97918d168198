/*
 * Robolectric tests for PlaybackActivity against a StubServer, with touch mode turned off so that
 * focus follows the D-pad. play() builds the activity with the extras that the detail screen
 * passes. waitFor polls a condition in 100 ms idle steps and then asserts it, so slow loads pass
 * while a hang fails the test. Keys go to the activity as down/up pairs, and ok() focuses a view
 * and allows a layout pass before pressing OK. Server hooks inject media failures or token expiry
 * partway through playback, and the tests then read the player, track selector and views.
 */
package vodplayer

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import stubs.StubServer
import testsupport.TestEnv

@RunWith(RobolectricTestRunner::class)
class PlaybackActivityTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same "Storage" file that holds "token", "rtoken" and "userData", which these tests read
     * and edit.
     */
    private val pref = ctx.getSharedPreferences("Storage", Context.MODE_PRIVATE)
    private lateinit var server: StubServer

    @Before fun setUp() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false) // a TV: D-pad focus
        server = TestEnv.start()
        TestEnv.signIn("ana@example.com", "secret1")
    }
    @After fun tearDown() = server.stop()

    /** Starts the player as DetailActivity does. */
    private fun play(vod: String, time: String? = null): PlaybackActivity {
        val i = Intent(ctx, PlaybackActivity::class.java).putExtra("vodName", vod).putExtra("title", "Título")
        // With no time given the extra is left out, so the activity uses its own starting point.
        if (time != null) i.putExtra("currentTime", time)
        return Robolectric.buildActivity(PlaybackActivity::class.java, i).setup().get()
    }

    /**
     * With the default 30_000 ms this makes up to 300 polls; the final assertTrue checks cond
     * again, so a condition that becomes true on the last step still passes.
     */
    private fun waitFor(ms: Long = 30_000, cond: () -> Boolean) {
        var left = ms
        while (!cond() && left > 0) { TestEnv.idle(100); left -= 100 }
        assertTrue(cond())
    }

    private fun ready(a: PlaybackActivity) = waitFor { a.player.playbackState == Player.STATE_READY }

    /**
     * Sent to the activity rather than a view, so its own key handling sees both events.
     */
    private fun key(a: PlaybackActivity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** OK on a view: focus, a layout pass (a view just shown has no bounds yet), then the key. */
    private fun ok(a: PlaybackActivity, v: View) {
        v.requestFocus()
        TestEnv.idle(100)
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test fun playsRenewedStreamFromCurrentTime() {
        // The token is read before playback so the test can show the activity renewed it before
        // building the stream URL.
        val old = pref.getString("token", "")
        val a = play("filme-livre", "12.7")
        ready(a)
        val token = pref.getString("token", "")!!
        assertTrue(token != old)
        // The URL carries the title both in its path and in vod=, plus the renewed token in t=.
        assertEquals("${server.url}/media/v/filme-livre/a/playlist.m3u8?vod=filme-livre&t=$token",
            a.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // A start time of "12.7" seconds must start playback at 12 s or later; after 2 s of
        // idling, the position must reach 13 s and the shown time must change.
        assertTrue(a.player.currentPosition >= 12_000)
        val shown = a.currentTime.text.toString()
        TestEnv.idle(2000)
        assertTrue(a.player.currentPosition >= 13_000)
        assertTrue(a.currentTime.text.toString() != shown)
        // Finishing the player must reopen the detail screen for the same title.
        a.finish()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertEquals("filme-livre", next.getStringExtra("vodName"))
    }

    @Test fun controlsShowToggleSeekAndBackInOrder() {
        val a = play("filme-livre")
        ready(a)
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(View.VISIBLE, a.seekbarArea.visibility)
        ok(a, a.playPause)
        assertFalse(a.player.playWhenReady)
        ok(a, a.playPause)
        assertTrue(a.player.playWhenReady)
        // The controls must hide by themselves within 6.5 s of the last key press.
        TestEnv.idle(6500)
        assertEquals(View.GONE, a.seekbarArea.visibility)
        val pos = a.player.currentPosition
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        TestEnv.idle(1500)
        // Two RIGHT presses plus 1.5 s of playback must move the position forward by at least 10
        // s.
        assertTrue(a.player.currentPosition >= pos + 10_000)
        ok(a, a.optionButton)
        // BACK steps out one layer at a time: it closes the menu first, then hides the controls,
        // and only the third press finishes the activity.
        key(a, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, a.menuArea.visibility)
        key(a, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, a.seekbarArea.visibility)
        assertFalse(a.isFinishing)
        key(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test fun trackMenuSelectsAudioAndSubtitles() {
        val a = play("filme-livre")
        ready(a)
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        ok(a, a.optionButton)
        assertEquals(View.VISIBLE, a.menuArea.visibility)
        TestEnv.idle(6500) // the controls' hide time leaves the menu's focus alone
        assertTrue(a.audioList.getChildAt(0).isFocused)
        // Reads each list's button labels in child order.
        val names = { l: android.widget.LinearLayout -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }
        assertEquals(listOf("Português", "English"), names(a.audioList))
        assertEquals(listOf("Português", "English"), names(a.subtitleList))
        ok(a, a.audioList.getChildAt(1))
        val right = a.audioList.getChildAt(1).focusSearch(View.FOCUS_RIGHT) // subtitles sit beside the audio column
        assertTrue(right == a.disableSubtitlesButton || right?.parent == a.subtitleList)
        // Choosing the second audio entry sets English as the preferred audio language.
        assertEquals(listOf("en"), a.trackSelector.parameters.preferredAudioLanguages)
        ok(a, a.audioList.getChildAt(0)) // an accented name, matched as its button shows it
        assertEquals(listOf("pt"), a.trackSelector.parameters.preferredAudioLanguages)
        ok(a, a.subtitleList.getChildAt(1))
        // Renderer index 2 is the one that the subtitle entries turn on and the disable button
        // turns off.
        assertFalse(a.trackSelector.parameters.getRendererDisabled(2))
        assertEquals(listOf("en"), a.trackSelector.parameters.preferredTextLanguages)
        ok(a, a.disableSubtitlesButton)
        assertTrue(a.trackSelector.parameters.getRendererDisabled(2))
    }

    @Test fun failedStreamShowsErrorAndRetryRecovers() {
        // Media fails before playback starts, so the first load ends in the error frame with focus
        // on the retry button.
        server.failMedia(true)
        val a = play("filme-livre")
        waitFor { a.errorFrame.visibility == View.VISIBLE }
        assertTrue(a.errorMessage.text.isNotEmpty())
        assertTrue(a.btnRetry.isFocused)
        server.failMedia(false)
        // After the failure is cleared, retrying must reach READY and hide the error frame.
        ok(a, a.btnRetry)
        ready(a)
        assertEquals(View.GONE, a.errorFrame.visibility)
    }

    @Test fun watchTimeFollowsPlayback() {
        val a = play("filme-livre")
        ready(a)
        // Fetches the title's stored watch time with the current token and reads watching_time as
        // a whole number of seconds.
        val time = { ApiClient(server.url).get("/api/vod/filme-livre", pref.getString("token", "")).parse<Map<String, Any>>()["watching_time"].toString().toInt() }
        TestEnv.idle(21_000)
        // After 21 s of playback the stored time may lag by up to 6 s, so any value from 15 to 21
        // passes.
        assertTrue(time() in 15..21)
        TestEnv.idle(2000)
        a.player.pause()
        // The paused position in whole seconds; for example, 23_400 ms gives 23. After 19 s more,
        // the stored time must equal exactly this value.
        val stopped = (a.player.currentPosition / 1000).toInt()
        TestEnv.idle(19_000)
        assertEquals(stopped, time())
    }

    @Test fun countdownCardPlaysNextEpisode() {
        val login = pref.getString("token", "")!!
        val a = play("serie-s1e1", "14")
        ready(a)
        server.expireToken(login) // the sign-in is now older than its token's lifetime
        // The stored token must match the one saved inside userData, so the two must stay in step.
        assertEquals(pref.getString("token", ""), Gson().fromJson(pref.getString("userData", ""), AuthResponseDTO::class.java).token)
        waitFor { a.cardCountdown.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.next_episode_title), a.cardCountdownText.text.toString())
        TestEnv.idle(500)
        // The 500 ms idle before the click lets the card settle; clicking it must switch the same
        // activity to the next episode and its title.
        a.cardCountdown.performClick()
        waitFor { a.currentVodName == "serie-s1e2" }
        assertEquals("A Volta", a.title.text.toString())
        ready(a)
    }

    @Test fun seasonEndPlaysNextSeasonsFirstEpisode() {
        // Starting at 14 s of the last episode in season 1, playback must move on to season 2's
        // first episode with no click.
        val a = play("serie-s1e2", "14")
        ready(a)
        waitFor { a.currentVodName == "serie-s2e1" }
        assertEquals("Novo Começo", a.description.text.toString())
    }

    @Test fun noNextEpisodeFinishesAtTheEnd() {
        val a = play("filme-livre", "14")
        ready(a)
        waitFor { a.isFinishing }
        assertTrue(a.player.currentPosition >= 29_000) // a film shows no next-episode card and plays to its end
    }

    @Test fun seriesEndOffersHomeThenFinishes() {
        val a = play("serie-s2e2", "14")
        ready(a)
        // After the last episode the card offers going home instead of a next episode, and the
        // activity then finishes by itself.
        waitFor { a.cardCountdownText.text.toString() == a.getString(R.string.go_to_home_title) }
        waitFor { a.isFinishing }
    }

    @Test fun unknownTitleKeepsErrorAfterRetry() {
        val a = play("nao-existe")
        waitFor { a.errorFrame.visibility == View.VISIBLE }
        ok(a, a.btnRetry)
        // Retrying an unknown title must fail again, and the error frame must stay visible.
        waitFor { a.player.playerError != null }
        assertEquals(View.VISIBLE, a.errorFrame.visibility)
        // The return button is the way out of a lasting error and finishes the player.
        ok(a, a.btnReturnInformation)
        assertTrue(a.isFinishing)
    }

    @Test fun noRefreshTokenLoadsNothing() {
        // commit() writes at once, so the activity starts without a refresh token.
        pref.edit().remove("rtoken").commit()
        val a = play("filme-livre")
        TestEnv.idle(3000)
        // Without a refresh token nothing is loaded, yet the activity stays open.
        assertEquals(0, a.player.mediaItemCount)
        assertFalse(a.isFinishing)
    }
}
