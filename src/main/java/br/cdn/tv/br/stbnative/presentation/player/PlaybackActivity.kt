/*
 * Runs on-demand video playback for a D-pad-driven screen. onCreate reads the stored session,
 * binds the layout views, builds an ExoPlayer around a DefaultTrackSelector, asks
 * PlaybackViewModel to load the VOD named in the intent, and starts two coroutine collectors plus
 * a token renewal. Keys reach onKeyUp and a shared KeyEventsHandler; they show the header and seek
 * bar, which a 6-second hideHandler timer hides again, or they close the track menu. Audio and
 * subtitle menus hold generated TextViews whose labels are matched back to HLS renditions to
 * change the track selector's preferred languages. The flags isLocked, menuOpen and
 * controlsVisible are shared state that decides how each key is handled.
 */
package br.cdn.tv.br.stbnative.presentation.player

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.GsonBuilder
import dagger.hilt.android.AndroidEntryPoint
import formatting.formatTime
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.playback.ClickListener
import app.playback.FocusChangeListener
import app.playback.KeyEventsHandler
import app.playback.PlaybackEndListener
import app.playback.PlaybackRunnable
import app.playback.PlaybackStateListener
import app.playback.PlaybackViewModel
import app.playback.collectPlayerFlow
import app.playback.PlayerUiListener
import app.playback.ScrubListener
import app.playback.renewToken
import app.playback.collectVodState

@OptIn(markerClass = [UnstableApi::class])
@AndroidEntryPoint(AppCompatActivity::class)
class PlaybackActivity() : Hilt_PlaybackActivity() {

    /**
     * Created lazily on first access and kept across configuration changes by the activity's
     * ViewModelStore.
     */
    val viewModel by viewModels<PlaybackViewModel>()

    lateinit var player: ExoPlayer
    lateinit var trackSelector: DefaultTrackSelector
    lateinit var playerView: PlayerView
    lateinit var circularProgressIndicator: CircularProgressIndicator
    lateinit var cardCountdown: MaterialCardView
    lateinit var btnRetry: TextView
    lateinit var btnReturnInformation: TextView
    lateinit var cardCountdownText: TextView
    lateinit var cardCountdownArea: ConstraintLayout
    /**
     * Assigned in onCreate from the token in the stored userData JSON; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var token: String
    var email: String = ""
    lateinit var returnBtn: ImageView
    lateinit var currentVodName: String

    /**
     * Both rendition lists are lateinit and are read by findSelectedAudioButton, handleAudioButton
     * and handleSubtitleButton, so they must be assigned before any of those methods runs.
     */
    lateinit var audioPlaylist: List<HlsMultivariantPlaylist.Rendition>
    lateinit var closeCaptionList: List<HlsMultivariantPlaylist.Rendition>

    lateinit var menuBg: View
    lateinit var playPause: ImageView
    lateinit var optionButton: ImageView
    lateinit var seekbar: DefaultTimeBar
    lateinit var currentTime: TextView
    lateinit var totalTime: TextView
    /**
     * Starts as disableSubtitlesButton (set in onCreate), so setSelectedElement always has a
     * previous subtitle entry to reset.
     */
    lateinit var latestSubtitleSelectedElement: TextView

    lateinit var subtitleList: LinearLayout

    lateinit var audioList: LinearLayout

    /**
     * Has no initial value; findSelectedAudioButton assigns it before the first setSelectedElement
     * call with an "audio" tag, which would otherwise throw on the read.
     */
    lateinit var latestAudioSelectedElement: TextView

    lateinit var menuArea: FrameLayout

    lateinit var headerArea: ConstraintLayout

    lateinit var title: TextView

    lateinit var description: TextView

    lateinit var seekbarArea: RelativeLayout

    lateinit var disableSubtitlesButton: TextView

    lateinit var loadingSpinner: ProgressBar

    lateinit var keyEventsHandler: KeyEventsHandler

    /**
     * All four handlers post to the main looper, so their runnables may touch views; onDestroy
     * clears all four before releasing the player.
     */
    val seekHandler = Handler(Looper.getMainLooper())
    val uiHandler = Handler(Looper.getMainLooper())
    val hideHandler = Handler(Looper.getMainLooper())

    val timeHandler = Handler(Looper.getMainLooper())

    /**
     * Null until a countdown is started; the D-pad branch of onKeyUp cancels it with a safe call.
     */
    var countdownTimer: CountDownTimer? = null

    // SharedPreferences and Config
    @Inject
    lateinit var pref: SharedPreferences
    /**
     * Built in onCreate from the injected preferences and used to read BASE_URL.
     */
    lateinit var config: Config
    var baseUrl: String? = null

    var hasPendingAction = false

    /**
     * While true, showControls returns at once and onKeyUp consumes every key, reacting only to
     * BACK.
     */
    var isLocked = false

    var controlsVisible: Boolean = false

    var isPaused: Boolean = false

    var isSeeking: Boolean = false

    var menuOpen: Boolean = false

    var isFromIntent: Boolean = false
    /**
     * Whole part of the "currentTime" extra; any value above zero makes finish reopen
     * DetailActivity.
     */
    var resumeTime = 0L
    val httpDataSourceFactory = DefaultHttpDataSource.Factory()

    /**
     * Feeds scheduleSeekUpdate's delay.
     */
    var duration: Long = 0L

    lateinit var errorFrame: View
    lateinit var errorMessage: TextView
    var hasError = false
    var tracksLoaded = false
    var hasSeeked = false
    var countdownShown = false
    var category = ""
    var tokenLifetime = 0L
    var lastPosition = 0L

    companion object {
        /**
         * Passed as the code argument to the countdown card's focus and click listeners.
         */
        const val ZERO = 0
    }

    fun showControls() {

        if(isLocked) return

        playPause.setImageResource(if(player.isPlaying) R.drawable.controls_pause_focus_selector else R.drawable.controls_play_focus_selector)

        seekbarArea.visibility = View.VISIBLE
        headerArea.visibility = View.VISIBLE

        // Already-visible controls only get their hide timer restarted; hidden ones are animated
        // in first.
        val isExtended  = controlsVisible

        when(isExtended) {
            true -> {
                // Both branches drop any pending hide before posting a new one, so at most one
                // delayed hide runnable is queued on hideHandler.
                hideHandler.removeCallbacksAndMessages(null)
                hideHandler.postDelayed(PlaybackRunnable(this, 0), 6000)
            }
            else -> {

                hideHandler.removeCallbacksAndMessages(null)
                controlsVisible = true
                // The seek bar slides in from below and the header from above.
                val startAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in__down_to_up)
                val startAnimation2 = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in__up_to_down)

                seekbarArea.startAnimation(startAnimation)
                headerArea.startAnimation(startAnimation2)

                hideHandler.postDelayed(PlaybackRunnable(this, 0), 6000)
            }
        }
    }

    fun renewToken() {
        // A missing "rtoken" entry yields "".
        val refreshToken = pref.getString("rtoken", "")
        val editor = pref.edit()

        // The three-argument call resolves to the imported top-level renewToken, not this member;
        // it runs on the IO dispatcher and gets the editor to store its results.
        lifecycleScope.launch(Dispatchers.IO) { renewToken(refreshToken, this@PlaybackActivity, editor) }
    }
    fun scheduleSeekUpdate() {
        seekHandler.removeCallbacksAndMessages(null)
        // Integer division comes before the multiplication: duration 10 gives 10 / 4 = 2, so 2 *
        // 1000 = 2000 ms; any duration below 4 gives a delay of 0.
        seekHandler.postDelayed(PlaybackRunnable(this, 1), duration / 4 * 1000)
    }

    fun findSelectedAudioButton(): TextView? {
        // Picks the first audio rendition whose selection flags include the DEFAULT bit.
        val selectedAudio = audioPlaylist.firstOrNull { (it.format.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0 }
        // The name goes through the same ISO-8859-1-to-UTF-8 re-decoding as addTrackOption, so it
        // can equal a menu entry's text.
        val rendition = selectedAudio?.let { it.name.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8) }

        val audio: TextView? = if(selectedAudio != null) {

            var result: TextView? = null
            val childCount = audioList.childCount

            // Scans audioList's children in order and keeps the first TextView whose text equals
            // the decoded name; no match yields null.
            for (i in 0..<childCount) {
                val view = audioList.getChildAt(i)
                if(view is TextView && view.text == rendition) {
                    result = view
                    break
                }
            }

            result
        } else {
            null
        }

        return if(audio != null) {
            // Must be assigned before setSelectedElement, whose "audio" branch reads it; the call
            // then resets and re-marks this same view.
            latestAudioSelectedElement = audio
            setSelectedElement(audio)
            audio
        } else {
            null
        }
    }

    /**
     * Moves the check mark to w. The "audio" tag resets the previous audio entry, and any other
     * tag resets the previous subtitle entry. The old entry goes back to a dp(73) left inset with
     * no drawable, and w gets a dp(40) inset plus the check icon.
     */
    fun setSelectedElement(w: TextView) {
        val tag = w.tag
        val white = ContextCompat.getDrawable(this, R.drawable.check_white)
        // With COMPLEX_UNIT_PX, applyDimension returns the pixel value from getDimension
        // unchanged, and toInt truncates it.
        val textPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(2131166289), this.resources.displayMetrics
        ) .toInt()

        if(tag == "audio") {
            latestAudioSelectedElement.setPadding(dp(73), textPadding, 0, textPadding)
            latestAudioSelectedElement.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            latestAudioSelectedElement = w
        } else {
            latestSubtitleSelectedElement.setPadding(dp(73), textPadding, 0, textPadding)
            latestSubtitleSelectedElement.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            latestSubtitleSelectedElement = w
        }

        // The 33 dp smaller inset leaves room for the check icon, so the label text stays roughly
        // where it was.
        w.setPadding(dp(40), textPadding, 0, textPadding)
        w.setCompoundDrawablesWithIntrinsicBounds(white, null, null, null)
    }

    /**
     * With a resume time, DetailActivity is brought back for the same vodName; CLEAR_TOP drops any
     * activities above an existing instance. The activity finishes in both cases.
     */
    override fun finish() {
        if (resumeTime > 0) {
            val intent = Intent(this, DetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("vodName", currentVodName)
            startActivity(intent)
        }
        super.finish()
    }

    fun handleAudioButton(view: View) {

        // The player's track selector is nullable, hence the !! below.
        val trackSelector = player.trackSelector
        val label = (view as TextView).text
        // Finds the rendition whose decoded name equals the tapped label; with no match, nothing
        // is selected and parameters stay as they were.
        val audio = audioPlaylist.firstOrNull { it.name.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8) == label } ?: return

        setSelectedElement(view)
        // Only the preferred audio language changes; the player then picks the matching track.
        trackSelector!!.setParameters(
            trackSelector.parameters.buildUpon()
                .setPreferredAudioLanguage(audio.format.language)
                .build()
        )
    }

    /**
     * Same label-to-rendition matching as handleAudioButton, applied to closeCaptionList.
     */
    fun handleSubtitleButton(view: View) {

        val label =( view as TextView ).text
        val subtitle = closeCaptionList.firstOrNull { it.name.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8) == label } ?: return

        setSelectedElement(view)
        // In one parameter build, renderer index 2 is marked not disabled and the preferred text
        // language is taken from the matched rendition.
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setRendererDisabled(2, false)
                .setPreferredTextLanguage(subtitle.format.language)
        )
    }

    /**
     * Reverses showControls: it clears controlsVisible, hides both areas and drops the pending
     * hide timer.
     */
    fun hideControls() {
        val startAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
        val startAnimation2 = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out)

        seekbarArea.startAnimation(startAnimation)
        headerArea.startAnimation(startAnimation2)
        controlsVisible = false

        seekbarArea.visibility = View.GONE
        headerArea.visibility = View.GONE

        // Puts focus back on the player view so key presses do not stay on the now-hidden
        // controls.
        playerView.requestFocus()

        hideHandler.removeCallbacksAndMessages(null)
    }

    // Adds a focusable track entry to the given menu list
    fun addTrackOption(label: String, container: LinearLayout, tag: String, isLast: Boolean) {
        // re-decode the label's ISO-8859-1 bytes as UTF-8
        val text = label.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
        // One TextView per track; setSelectedElement later swaps its padding and icon.
        val view = AppCompatTextView(this)
        val textPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(2131166289), this.resources.displayMetrics
        ).toInt()

        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A generated id lets the nextFocus attributes below point at the view itself.
        view.id = View.generateViewId()
        view.tag = tag
        view.text = text
        view.isFocusable = true
        // dp(73) left inset is the unselected layout that setSelectedElement restores.
        view.setPadding(dp(73), textPadding, dp(40), textPadding)
        view.compoundDrawablePadding = dp(9)
        view.setBackgroundResource(2131231183)
        view.setTextColor(ContextCompat.getColor(this, 2131100558))
        view.gravity = Gravity.CENTER_VERTICAL
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(2131166287))
        view.typeface = ResourcesCompat.getFont(this, 2131296258)
        // Pressing left keeps focus on the entry.
        view.nextFocusLeftId = view.id

        // the last entry keeps focus on itself
        if(isLast) {
            view.nextFocusDownId = view.id
            view.nextFocusForwardId = view.id
        }

        container.addView(view)
        // Key presses on entries go through the same KeyEventsHandler as the other controls.
        view.setOnKeyListener(keyEventsHandler)
    }

    /**
     * Order matters: preferences are usable only after super.onCreate, views are bound before the
     * player and listeners use them, and collectors start after loadVod is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)

        config = Config(this, pref)
        baseUrl = config.get(PropertiesEnum.BASE_URL)
        // The stored userData JSON is parsed into AuthResponseDTO for its token.
        val userData = GsonBuilder().create().fromJson(pref.getString("userData", ""), AuthResponseDTO::class.java)
        email = pref.getString("email", "") ?: ""
        token = userData.token

        playerView = findViewById(R.id.playerView)
        circularProgressIndicator = findViewById(R.id.circularProgressIndicator)
        cardCountdown = findViewById(R.id.card_countdown)
        seekbar = findViewById(R.id.seekbar)
        playPause = findViewById(R.id.play_pause)
        title = findViewById(R.id.title)
        description = findViewById(R.id.description)
        currentTime = findViewById(R.id.current_time)
        seekbarArea = findViewById(R.id.seekbarArea)
        headerArea = findViewById(R.id.headerArea)
        optionButton = findViewById(R.id.option)
        menuBg = findViewById(R.id.menu_bg)
        menuArea = findViewById(R.id.menu_area)
        disableSubtitlesButton = findViewById(R.id.disable_subtitles)
        audioList = findViewById(R.id.audio_list)
        subtitleList = findViewById(R.id.subtitle_list)
        returnBtn = findViewById(R.id.return_btn)
        loadingSpinner = findViewById(R.id.loadingSpinner)
        btnRetry = findViewById(R.id.btnRetry)
        cardCountdownText = findViewById(R.id.countdownText)
        cardCountdownArea = findViewById(R.id.card_countdown_area)
        btnReturnInformation = findViewById(R.id.btnReturnInformation)
        totalTime = findViewById(R.id.total_time)
        errorFrame = findViewById(R.id.errorFrame)
        errorMessage = findViewById(R.id.errorMessage)
        // Starts the subtitle selection on the "disable subtitles" entry.
        latestSubtitleSelectedElement = disableSubtitlesButton

        trackSelector = DefaultTrackSelector(this)
        player = ExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
        playerView.player = player
        // Prepared with no media yet; loading the VOD is left to the view model and the
        // collectors.
        player.prepare()


        player.addListener(PlaybackEndListener(this))

        // The activity requires extras; launching it without them throws here.
        val extras = intent.extras!!
        val title = extras.getString("title")

        currentVodName = extras.getString("vodName") ?: ""
        // "123.45" gives "123" and then 123; a missing extra gives 0, and a non-numeric whole part
        // makes toLong throw NumberFormatException.
        resumeTime = extras.getString("currentTime")?.substringBefore('.')?.toLong() ?: 0L

        this.title.text = title
        playPause.setImageResource(R.drawable.controls_pause_focus_selector)

        viewModel.loadVod(email, currentVodName, token)

        keyEventsHandler = KeyEventsHandler(this)

        playPause.setOnKeyListener(keyEventsHandler)
        optionButton.setOnKeyListener(keyEventsHandler)
        disableSubtitlesButton.setOnKeyListener(keyEventsHandler)
        returnBtn.setOnKeyListener(keyEventsHandler)
        btnRetry.setOnKeyListener(keyEventsHandler)
        btnReturnInformation.setOnKeyListener(keyEventsHandler)

        player.addListener(PlayerUiListener(this))
        player.addListener(PlaybackStateListener(this))

        // Each D-pad step on the time bar moves 10000 ms.
        seekbar.setKeyTimeIncrement(10000)
        seekbar.addListener(ScrubListener(this))

        cardCountdown.setOnFocusChangeListener(FocusChangeListener(this, ZERO))
        cardCountdown.setOnClickListener(ClickListener(this, ZERO))

        // Both collectors run in lifecycleScope and are cancelled when the activity is destroyed.
        startPlayerFlowCollector()
        startVodStateCollector()
        renewToken()
    }

    /** Marks "disable subtitles" as the starting choice: the text renderer starts disabled. */
    fun setupTrackMenus() = setSelectedElement(disableSubtitlesButton)

    /**
     * stop keeps the current media items, so resumePlayback can prepare again and restart.
     */
    fun stopPlayback() = player.stop()

    fun resumePlayback() {
        player.prepare()
        player.playWhenReady = true
    }

    /** Plays the next episode found by NextEpisodeFetcher through vodInfo; with none, leaves. */
    fun playNextEpisode() {
        // finish() returns Unit, so with no next episode name the elvis branch closes the activity
        // instead of loading.
        val next = viewModel.nextEpisode.value?.name ?: return finish()
        viewModel.loadVod(email, next, token)
    }

    fun updateEpisodeInfo() {
        description.text = viewModel.nextEpisodeLabel
    }

    fun startPositionUpdates() = updateTimeUi()

    fun onPlaybackStarted() = updateTimeUi()

    /**
     * Only while playing: it writes the formatted position, posts PlaybackRunnable code 2 for one
     * second later, and moves the seek bar. When paused it does nothing and posts nothing.
     */
    fun updateTimeUi() {
        val isPlaying = player.isPlaying

        if(isPlaying) {

            currentTime.text = formatTime(player.currentPosition)

            playerView.postDelayed(PlaybackRunnable(this, 2), 1000)

            // During a scrub the bar keeps the user's position instead of jumping back to the
            // player's.
            if(!isSeeking) {
                seekbar.setPosition(player.currentPosition)
            }
        }
    }

    /**
     * Pending runnables are removed before release, so none of these handlers runs against a
     * released player.
     */
    override fun onDestroy() {
        hideHandler.removeCallbacksAndMessages(null)
        timeHandler.removeCallbacksAndMessages(null)
        seekHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    /**
     * BACK unwinds one layer at a time: it closes the menu, then hides the controls, then
     * finishes. Other keys only reveal the controls when nothing is shown.
     */
    @SuppressLint("GestureBackNavigation")
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        if(isLocked) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
            }

            return true
        }

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(menuOpen) {

                // Fully transparent drawable that clears the dimmed menu background.
                val transparent = ColorDrawable(Color.parseColor("#00000000"))

                menuArea.visibility = View.GONE
                menuBg.background = transparent
                menuBg.visibility = View.GONE
                // Sets playWhenReady to the opposite of the current playing state when the menu
                // closes.
                player.playWhenReady = !player.isPlaying
                menuOpen = false
                return true
            }

            if(controlsVisible) {
                hideControls()
                return true
            }

            finish()
            return true
        }

        // Left or right with nothing shown dismisses the countdown card and focuses the seek bar.
        // Returning false leaves the key unconsumed.
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if(!menuOpen && !controlsVisible) {
                countdownTimer?.cancel()
                // Fills the countdown ring to 100 as it is hidden.
                circularProgressIndicator.progress = 100
                cardCountdown.visibility = View.GONE

                showControls()
                seekbar.requestFocus()
                return false
            }

            return false
        }

        // Any other key with nothing shown reveals the controls with focus on play/pause.
        if(!menuOpen && !controlsVisible) {
            showControls()
            playPause.requestFocus()
            return false
        }

        return false
    }

    /**
     * Rounds density-scaled pixels to the nearest whole pixel: 73 at density 1.5 gives 109.5 + 0.5
     * = 110.
     */
    private fun dp(value: Int): Int {
        val density = resources.displayMetrics.density
        return (value * density + 0.5f).toInt()
    }

    /**
     * The collector gets this activity and runs until lifecycleScope is cancelled.
     */
    fun startPlayerFlowCollector() {
        lifecycleScope.launch { collectPlayerFlow(this@PlaybackActivity) }
    }

    fun startVodStateCollector() {
        lifecycleScope.launch { collectVodState(this@PlaybackActivity) }
    }
}
