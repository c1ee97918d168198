/*
 * Robolectric tests that drive the VOD catalogue, detail, login, channel search and e-mail
 * confirmation screens against a StubServer, with a signed-in session set up before each test.
 * Helpers build each activity with setup(), then call TestEnv.idle so that server replies land
 * before any assertion. Keys are sent as down/up pairs, the way a remote sends them. Tests change
 * server state, such as purchases or an emptied catalogue, before they build a screen, because
 * screens read that state when they load. Started screens are checked through the intents that
 * Robolectric records on the activity's shadow.
 */
package vodcatalogue

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.vod.VodItem
import app.vod.VodPageFragment
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.repository.VodService
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.presentation.auth.LoginActivity
import br.cdn.tv.br.stbnative.presentation.compose.confirmEmail.EmailConfirmActivity
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import br.cdn.tv.br.stbnative.utils.Config
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import search.SearchFragment
import stubs.StubServer
import testsupport.TestEnv

@RunWith(RobolectricTestRunner::class)
class VodCatalogueTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Assigned in setUp, so server hooks are only usable inside test bodies.
     */
    private lateinit var server: StubServer

    /**
     * Every test begins from a started server and a signed-in session, so each screen built later
     * loads as a logged-in user.
     */
    @Before fun setUp() { server = TestEnv.start(); TestEnv.signIn("ana@example.com", "secret1") }
    @After fun tearDown() { TestEnv.stop() }

    /**
     * setup() runs create, start and resume; the idle lets the catalogue load before the first
     * fragment is cast, and first() throws if no fragment was attached.
     */
    private fun catalogue(): VodPageFragment {
        val activity = Robolectric.buildActivity(VodActivity::class.java).setup().get()
        TestEnv.idle(1000)
        return activity.supportFragmentManager.fragments.first() as VodPageFragment
    }

    /** Focuses row i of the list, as the remote does. */
    private fun select(page: VodPageFragment, i: Int) {
        (page.listFragment.view as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView.requestFocus()
    }

    /**
     * DetailActivity reads the title to show from the "vodName" extra; the 500 ms idle lets its
     * data arrive.
     */
    private fun detail(vod: String): DetailActivity {
        val intent = Intent(ctx, DetailActivity::class.java).putExtra("vodName", vod)
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get().also { TestEnv.idle(500) }
    }

    /**
     * Both halves are sent because a view may act on either the down or the up event.
     */
    private fun enter(v: View) {
        v.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        v.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * Robolectric hands out each recorded intent once, so a second call returns the next intent,
     * or null if there is none.
     */
    private fun started(a: DetailActivity) = shadowOf(a).nextStartedActivity

    /**
     * The purchase is marked before the page is built, so the first listing already reflects it.
     */
    @Test fun catalogueListsTitlesBoughtRowFirstAndShowsTheSelectedOne() {
        server.markPurchased("ana@example.com", "filme-pago")
        val page = catalogue()
        // The first item has an empty name, so index 1 is the first real title; select and
        // onItemClick below both use that index.
        assertEquals(listOf("", "filme-livre", "filme-pago", "serie"), page.items!!.map { (it as VodItem).name })
        select(page, 1)
        assertEquals("filme-livre", page.titleView.text)
        assertEquals("30", page.durationView.text)
        assertEquals("Um filme grátis.", page.statusView.text)
        // The clock text changes with the time of day, so only its HH:MM shape is checked.
        assertTrue(page.timeView.text.matches(Regex("\\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, page.iconView.visibility)
        page.listFragment.onItemClick(1)
        val next = shadowOf(page.requireActivity()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertEquals("filme-livre", next.getStringExtra("vodName"))
    }

    /**
     * With no purchase marked, row 1 holds filme-pago instead of filme-livre, so the order depends
     * on purchase state.
     */
    @Test fun titleWithoutPosterShowsThePlaceholder() {
        val page = catalogue()
        select(page, 1)
        assertEquals("filme-pago", page.titleView.text)
        // The poster must be the bundled drawable, checked by its resource id, rather than a
        // downloaded image.
        assertEquals(2131230956, shadowOf(page.posterView.drawable).createdFromResId)
    }

    @Test fun emptyCatalogueShowsTheEmptyView() {
        // Clearing the catalogue before the page loads means the page gets an empty list.
        server.clearVod()
        val page = catalogue()
        assertTrue(page.emptyView.isShown)
        assertEquals(ctx.getString(R.string.vod_empty), page.emptyView.text)
        // The page hides the whole content layout while the empty message shows.
        assertEquals(View.GONE, page.rootLayout.visibility)
    }

    @Test fun detailShowsTitleAndEpisodesAndPlaysAnEpisode() {
        val a = detail("serie")
        assertEquals("Série Livre", a.findViewById<TextView>(R.id.detail_title).text)
        val episodes = a.findViewById<LinearLayout>(R.id.detail_episodes)
        // The series shows four episode rows, in order; row 1 is expected to play serie-s1e2.
        assertEquals(4, episodes.childCount)
        episodes.getChildAt(1).requestFocus()
        enter(episodes.getChildAt(1))
        val next = started(a)
        assertEquals(PlaybackActivity::class.java.name, next.component!!.className)
        assertEquals("serie-s1e2", next.getStringExtra("vodName"))
        // ENTER on the back button finishes the detail screen.
        enter(a.findViewById(R.id.detail_back))
        assertTrue(a.isFinishing)
    }

    @Test fun freeTitlePlaysFromTheWatchingTime() {
        val pref = ctx.getSharedPreferences("Storage", Context.MODE_PRIVATE)
        // 125 seconds are saved as watch time before the screen opens; 125 = 2·60 + 5, which the
        // screen shows as "02:05".
        runBlocking { VodService(Config(ctx, pref), pref, ctx).updateTime("filme-livre", 125) }
        val a = detail("filme-livre")
        assertEquals(a.getString(R.string.vod_watched, "02:05"), a.findViewById<TextView>(R.id.detail_watching).text)
        enter(a.findViewById(R.id.detail_play))
        val next = started(a)
        assertEquals(PlaybackActivity::class.java.name, next.component!!.className)
        assertEquals("filme-livre", next.getStringExtra("vodName"))
        assertEquals("Filme Livre", next.getStringExtra("title"))
        // The resume point is passed on as a string extra, not as a number.
        assertEquals("125", next.getStringExtra("currentTime"))
    }

    /**
     * The dialog appears within 6 s of pressing play, and nothing is started while the title is
     * unpaid.
     */
    @Test fun unpaidTitleShowsTheDialogAndPlaysOncePaid() {
        val a = detail("filme-pago")
        enter(a.findViewById(R.id.detail_play))
        TestEnv.idle(6000)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(started(a))
        server.markPurchased("ana@example.com", "filme-pago")
        // Once the server reports the purchase, the screen must close the dialog and start
        // playback within 5.5 s, with no further key press.
        TestEnv.idle(5500)
        assertFalse(a.dialog.isShowing)
        assertEquals("filme-pago", started(a).getStringExtra("vodName"))
    }

    @Test fun unconfirmedEmailOpensTheConfirmation() {
        // Signs in as a second account through the login form; this account's e-mail is
        // unconfirmed.
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().run {
            findViewById<EditText>(R.id.loginEmail).setText("caio@example.com")
            findViewById<EditText>(R.id.loginPassword).setText("secret3")
            findViewById<View>(R.id.loginButton).performClick()
        }
        // Lets the login finish before the detail screen opens, so that screen uses the new
        // session.
        TestEnv.idle(1000)
        val a = detail("filme-pago")
        enter(a.findViewById(R.id.detail_play))
        assertEquals(EmailConfirmActivity::class.java.name, started(a).component!!.className)
    }

    /**
     * Opens favourites, focuses the search group, types a channel name and sends the IME search
     * action. The matching channel, at grid position 1, must take focus, and the input must still
     * consume ENTER.
     */
    @Test fun searchFocusesTheTypedChannel() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestEnv.idle(1500) }
        main.binding.favoritesButton.performClick()
        main.binding.groupSearch.requestFocus()
        TestEnv.idle(500)
        val input = (main.supportFragmentManager.findFragmentById(R.id.groupSearch) as SearchFragment).searchInput
        input.setText("Canal Esporte")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestEnv.idle(500)
        assertTrue(main.binding.channelGrid.findViewHolderForAdapterPosition(1)!!.itemView.hasFocus())
        assertTrue(input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
    }

    @Test fun emailConfirmationStoresTheServersAnswer() {
        val a = Robolectric.buildActivity(EmailConfirmActivity::class.java).setup().get()
        TestEnv.idle(1000)
        // The flag is stored as the string "true" in the default preferences; the "" fallback
        // makes a missing key fail the check.
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(ctx).getString("validated_email", ""))
        assertTrue(a.isFinishing)
    }
}
