/*
 * Loads one VOD title from the server and builds its page: the title, how long it was watched, a
 * play control that takes focus, and one row per episode. Key handling lives in DetailKeyListener.
 * Purchase state is kept here: checkPurchase() asks once, checkStatus() asks on each poll, and
 * onPurchased() unlocks the rows and, when the purchase dialog is open, starts playback.
 * pollHandler runs on the main looper and is emptied on purchase and on destroy.
 */
package br.cdn.tv.br.stbnative.presentation

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.playback.TaskRunnable
import app.vod.DetailKeyListener
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.android.AndroidEntryPoint
import formatting.formatTime
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A VOD title's page (extra "vodName"): title, watching time, play control and episodes. A selling
 * title plays only once the server says this user bought it.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class DetailActivity : Hilt_DetailActivity() {
    /** GET /api/vod/{name}; watching_time is in seconds, "" when never watched. */
    class VodData(val name: String?, val title: String?, val selling: Boolean?, val watching_time: String?, val episodes: List<Episode>?)
    /**
     * Gson fills this from each element of "episodes"; name becomes vodSelectEpisode, and title
     * only labels the row.
     */
    class Episode(val name: String?, val title: String?)

    @Inject lateinit var pref: SharedPreferences
    /**
     * Set by show(). isPurchased() reads its name, so purchase checks must come after the title
     * has loaded.
     */
    lateinit var vodData: VodData
    /**
     * onPurchased() reads isShowing, so this must be assigned before a purchase can be confirmed.
     */
    lateinit var dialog: Dialog
    var purchased = false
    var purchaseChecked = false
    var vodTitle: String? = null
    /**
     * Holds "true" or "false" as text, depending on whether watching_time has a value.
     */
    var watchingFlag: String? = null
    /**
     * The name of the last focused episode row; it stays null until a row gains focus.
     */
    var vodSelectEpisode: String? = null
    val pollHandler = Handler(Looper.getMainLooper())
    private lateinit var api: ApiClient
    private lateinit var episodes: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail)
        // Built after super.onCreate, where Hilt injects pref.
        api = ApiClient(Config(this, pref).get(PropertiesEnum.BASE_URL) ?: "")
        episodes = findViewById(R.id.detail_episodes)
        findViewById<View>(R.id.detail_back).setOnKeyListener(DetailKeyListener(this, 0))
        lifecycleScope.launch {
            // A missing extra makes the path end in "null".
            val res = withContext(Dispatchers.IO) { api.get("/api/vod/" + intent.getStringExtra("vodName"), token()) }
            // Any failure, code -1 included, closes the page.
            if (res.ok) show(res.parse()) else finish()
        }
    }

    override fun onDestroy() {
        pollHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun token() = pref.getString("token", null)

    private fun show(data: VodData) {
        vodData = data
        vodTitle = data.title ?: data.name
        // Both null and "" give "false", so the watched line stays unset.
        watchingFlag = (!data.watching_time.isNullOrEmpty()).toString()
        findViewById<TextView>(R.id.detail_title).text = vodTitle
        if (watchingFlag == "true") {
            // A watching_time of "125.9" keeps "125", which is 125 s, passed on as 125000 ms.
            findViewById<TextView>(R.id.detail_watching).text =
                getString(R.string.vod_watched, formatTime(data.watching_time!!.substringBefore('.').toLong() * 1000))
        }
        val play = findViewById<View>(R.id.detail_play)
        play.setOnKeyListener(DetailKeyListener(this, 1))
        play.requestFocus()
        data.episodes?.forEach { episode ->
            val view = TextView(this)
            view.text = episode.title ?: episode.name
            view.setPadding(16, 16, 16, 16)
            view.setBackgroundResource(android.R.drawable.list_selector_background)
            // Episodes of a selling title take focus, and so play, only once it is bought.
            view.isFocusable = data.selling != true
            view.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) vodSelectEpisode = episode.name }
            view.setOnKeyListener(DetailKeyListener(this, 2))
            episodes.addView(view)
        }
    }

    /** Asks the server once whether this user bought the title; while not, polls every 5 s. */
    fun checkPurchase() {
        purchaseChecked = true
        // isPurchased() calls the server on whichever thread calls this method; runOnUiThread
        // moves onPurchased() to the main thread.
        if (isPurchased()) runOnUiThread { onPurchased() } else pollHandler.post(TaskRunnable(this, 6))
    }

    /** One poll of the purchase status. */
    suspend fun checkStatus() {
        // Once purchased is set, later polls skip the server call.
        if (!purchased && withContext(Dispatchers.IO) { isPurchased() }) onPurchased()
    }

    /**
     * Only a JSON true counts; a missing key, "true" as text, or a failed call all mean not
     * bought.
     */
    private fun isPurchased() = api.get("/api/vod/${vodData.name}/purchase", token())
        .let { it.ok && it.parse<Map<String, Any>>()["purchased"] == true }

    /** Marks the title bought; an open purchase dialog gives way to playback. */
    private fun onPurchased() {
        purchased = true
        pollHandler.removeCallbacksAndMessages(null)
        // Rows of a selling title were made unfocusable; all of them become reachable now.
        for (i in 0 until episodes.childCount) episodes.getChildAt(i).isFocusable = true
        if (dialog.isShowing) {
            dialog.dismiss()
            // Replays an ENTER key-up, with no view, through a listener of the kind set on the
            // play control.
            DetailKeyListener(this, 1).onKey(null, KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }
    }
}
