package app.player

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.countdown.CountdownViewModel
import app.dialog.ConfirmDialog
import app.playback.PlaybackCountDownTimer
import app.stream.ChannelStreamViewModel
import app.vod.DataViewModel
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.mapper.toChannelDTO
import br.cdn.tv.br.stbnative.data.repository.ChannelService
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.com.cdntv.presentation.item.ProgramSlot
import channel.ui.CategoryAdapter
import channel.ui.ChannelAdapter
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import programguide.ProgramGuideList

/**
 * Live TV: plays the channel picked in MainActivity's drawer and shows the info bar, the programme
 * guide, the parental PIN and the sleep countdown. Remote keys arrive as the "CHANNEL_PLAYER"
 * broadcast.
 */
@AndroidEntryPoint(Fragment::class)
class PlayerFragment : Hilt_PlayerFragment() {
    /**
     * Injected by Hilt when the fragment attaches, so it is usable from onCreateView on.
     */
    @Inject
    lateinit var pref: SharedPreferences
    /**
     * Fragment-scoped: a new PlayerFragment starts with empty channel lists and position 0.
     */
    val channelViewModel: ChannelViewModel by viewModels()
    val streamViewModel: ChannelStreamViewModel by viewModels()
    private val countdownViewModel: CountdownViewModel by viewModels()
    /**
     * Activity-scoped, so the flag MainActivity raises is the same one collected here.
     */
    private val dataViewModel: DataViewModel by activityViewModels()
    /**
     * Throws when the fragment is detached or hosted by another activity.
     */
    val mainActivity: MainActivity get() = requireActivity() as MainActivity

    lateinit var exoView: PlayerView
    /**
     * Built by setupPlayer, which releases any previous instance first.
     */
    lateinit var exoPlayer: ExoPlayer
    lateinit var programGuide: ProgramGuideList
    var infoBar: View? = null
    /**
     * The factory is built on the first access of value and reused afterwards.
     */
    val httpDataSourceFactory = lazy { DefaultHttpDataSource.Factory() }
    val userAgent: String get() = Util.getUserAgent(requireContext(), "STBNative")
    /**
     * Read afresh on each access; a missing BASE_URL gives an empty base.
     */
    val logoBaseUrl: String get() = Config(requireContext(), pref).get(PropertiesEnum.BASE_URL) ?: ""
    /**
     * Null when no session token is stored; the service calls below then send "".
     */
    val token: String? get() = pref.getString("token", null)

    var autoResume = false
    var channelName = ""
    var parentalRating = ""
    var userRating = 0
    var userPin = ""
    var pinDialog: AlertDialog? = null
    var confirmDialog: ConfirmDialog? = null
    /**
     * Set by ButtonClickListener after a wrong PIN.
     */
    var pinPending = false
    var qualityLabel = ""
        set(value) {
            field = value
            // The player's last events can arrive after the view is gone.
            view?.findViewById<TextView>(R.id.live_info_quality)?.text = value
        }
    /**
     * True while the programme guide is shown.
     */
    val isOverlayOpen: Boolean get() = programGuide.isVisible
    var isProfileSwitching = false
    var isChannelSwitching = false
    var categories: Categories? = null
    var lastPosition = 0
    var profileLabel = ""
    var pendingChannels: Pair<String, List<ChannelData>>? = null

    /**
     * The channel last requested; it is null until the first playChannel, which lets onChannels
     * autostart only once.
     */
    private var current: ChannelData? = null
    /**
     * Digits typed so far, as text.
     */
    private var digits = ""
    /**
     * Restarted on every digit, so the wait counts from the last one.
     */
    private var entryTimer: PlaybackCountDownTimer? = null
    /**
     * The pending channel-up/down timer; each press replaces it.
     */
    private var zapTimer: ChannelTimer? = null
    /** The one timer that hides the info bar; setting another cancels it and starts the new one. */
    var infoTimer: ChannelTimer? = null
        set(value) {
            // Cancelling before starting keeps two hide timers from running; assigning null only
            // cancels.
            field?.cancel()
            field = value?.also { it.start() }
        }
    /**
     * Uses the main looper, so the idle task runs on the UI thread.
     */
    private val idleHandler = Handler(Looper.getMainLooper())
    private val idleTask = Runnable { countdownViewModel.start() }
    private val keyReceiver = object : BroadcastReceiver() {
        // A missing extra gives 0, which matches no key in onKey but still restarts the idle wait.
        override fun onReceive(context: Context, intent: Intent) = onKey(intent.getIntExtra("KEY_CODE", 0))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_player, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        exoView = view.findViewById(R.id.live_player_view)
        infoBar = view.findViewById(R.id.live_info_bar)
        programGuide = view.findViewById(R.id.live_program_guide)
        // Registered before the collectors start; onDestroyView clears it only while it still
        // points here.
        mainActivity.playerFragment = this
        mainActivity.isPlayerActive = true
        // Gson returns null for a missing entry, so the rating and PIN keep their defaults of 0
        // and empty.
        Gson().fromJson(pref.getString("userData", null), AuthResponseDTO::class.java)?.let {
            userRating = it.parentalRating
            parentalRating = it.parentalMode
            userPin = it.pin
        }
        // Keys arrive as a local broadcast until onDestroyView unregisters the receiver.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(keyReceiver, IntentFilter("CHANNEL_PLAYER"))
        // The first idle wait starts with the view; every key restarts it.
        idleHandler.postDelayed(idleTask, IDLE_MS)
        val home = mainActivity.getHomeViewModel()
        val countdown = view.findViewById<TextView>(R.id.live_countdown)
        // All collectors share the view's lifecycle scope and stop when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            launch { ChannelFlowCollector(this@PlayerFragment) }
            // Each new category list rebuilds the category adapter.
            launch { home.selectedCategories.collect { channelViewModel.categories.value = it; updateCategories() } }
            launch { home.selectedChannels.collect { onChannels(it) } }
            // A poll's reload (MainActivity.triggerRefresh) reaches the drawer and the player.
            launch {
                dataViewModel.pendingData.collect {
                    if (!it) return@collect
                    // The flag is cleared before the copy, so the next refresh can raise it again.
                    dataViewModel.pendingData.value = false
                    // Copying the loaded values re-emits the selected flows, which rebuilds the
                    // categories and runs onChannels; a StateFlow skips a value equal to its
                    // current one.
                    home.selectedCategories.value = home.categories.value
                    home.selectedChannels.value = home.channels.value
                }
            }
            launch { countdownViewModel._showCountdown.collect { countdown.isVisible = it } }
            launch { countdownViewModel._countdownText.collect { countdown.text = it } }
            // Once the countdown asks to close, the hosting activity finishes.
            launch { countdownViewModel._closeApplication.collect { if (it) requireActivity().finish() } }
        }
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(keyReceiver)
        idleHandler.removeCallbacks(idleTask)
        // Released only if a channel ever built the player.
        if (::exoPlayer.isInitialized) exoPlayer.release()
        // A fragment replaced on resume is destroyed after its successor is set up.
        if (mainActivity.playerFragment === this) {
            mainActivity.playerFragment = null
            mainActivity.isPlayerActive = false
        }
        super.onDestroyView()
    }

    /**
     * Throws when called without a view.
     */
    internal fun text(id: Int): TextView = requireView().findViewById(id)

    /**
     * All channels: published to the drawer, keeping the category the user is in (the shown list's
     * name) and its grid; the first list starts the last channel watched (or the first).
     */
    private fun onChannels(list: List<ChannelData>) {
        // The full list keeps an empty name; only channelsFlow carries a category name.
        channelViewModel.channelListFlow.value = Pair("", list)
        // The shown list's name picks the category; an empty or unknown name gives null, and then
        // every channel is shown.
        val category = channelViewModel.categories.value.firstOrNull { it.name == channelViewModel.channelsFlow.value.first }
        // For example, a category with id 7 keeps the channels whose category ids contain 7L.
        val shown = category?.let { c -> list.filter { it.getCategories().contains(c.id.toLong()) } } ?: list
        channelViewModel.setChannels(category?.name ?: "", shown)
        // The drawer's title comes from the stored "categoryName", not from the matched category.
        mainActivity.showChannels(pref.getString("categoryName", "") ?: "", shown)
        val grid = mainActivity.binding.channelGrid
        (grid.adapter as? ChannelAdapter)?.takeIf { category != null }?.let {
            // Read before the adapter swap, which replaces the old rows.
            val focused = grid.focusedChild?.let(grid::getChildAdapterPosition)
            grid.adapter = ChannelAdapter(shown, mainActivity, it.logoBaseUrl, it.focusListener).also { a -> a.fragment = this }
            // Focus stays on the row it was on.
            focused?.let { position -> grid.post { grid.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() } }
        }
        // Runs only for the first non-empty list; later lists never switch the channel.
        if (current == null && list.isNotEmpty()) {
            // Falls back to the first channel when no id is stored (-1) or the stored id is not in
            // the list.
            playChannel(true, list.firstOrNull { it.id == pref.getInt("idLastChannel", -1) } ?: list[0])
        }
    }

    fun updateCategories() {
        // A new adapter is built on each call.
        mainActivity.binding.categoryList.adapter =
            CategoryAdapter(channelViewModel.categories.value, logoBaseUrl, mainActivity).also { it.fragment = this }
    }

    fun setupPlayer() {
        // Releasing first keeps a single ExoPlayer alive.
        if (::exoPlayer.isInitialized) exoPlayer.release()
        exoPlayer = ExoPlayer.Builder(requireContext()).build()
        exoView.player = exoPlayer
    }

    /** Asks the server for [channel], then plays it (ChannelLoader) and publishes its guide. */
    fun playChannel(clear: Boolean, channel: ChannelData) {
        // Set before the request, so retryPlayback repeats this channel even when the request
        // fails.
        current = channel
        // A channel outside the shown list gives -1, which is raised to 0.
        channelViewModel.selectedPosition =
            channelViewModel.channelsFlow.value.second.indexOfFirst { it.id == channel.id }.coerceAtLeast(0)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ChannelService(requireContext(), pref).getChannel(channel.id, token ?: "") }
            // Any other result stops here, without showing the info bar or starting playback.
            val data = result.data as? ChannelData ?: return@launch
            val dto = data.toChannelDTO()
            // Guide failures, network or JSON, are swallowed, and the channel still plays without
            // the new guide.
            withContext(Dispatchers.IO) { runCatching { dto.addEpg(loadEpg(dto)) } }
            showInfoBar(data.number.toString(), data.name)
            // Cleared before the new stream reports its own quality.
            qualityLabel = ""
            try {
                // An IllegalStateException from ChannelLoader becomes a toast with its message,
                // and the guide is still published below.
                ChannelLoader(this@PlayerFragment, result, dto, clear)
            } catch (e: IllegalStateException) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
            }
            dto.epg?.let { channelViewModel.setEpg(it) }
        }
    }

    /** Today's programmes of [ch] from the one on air on (so index 0 is the current programme). */
    fun loadEpg(ch: ChannelDTO): Epg {
        // A blocking network call, which playChannel runs on IO; a body that is not JSON throws.
        val json = JSONObject(ChannelService(requireContext(), pref).getEpg(ch.id, token ?: ""))
        // A refused call (an expired token) answers with no programmes.
        val programs = json.optJSONArray("programs") ?: return Epg(ch.id, emptyList(), 0)
        val now = System.currentTimeMillis()
        val slots = (0 until programs.length()).map { programs.getJSONObject(it) }
            .map { ProgramSlot(it.getString("title"), it.getLong("start"), it.getLong("end")) }
            .filter { it.endTimeMillis > now }
        // The channel id comes from the answer, not from ch.
        return Epg(json.getInt("channelId"), slots, 0)
    }

    fun bindEpg(epg: Epg?) {
        // A null guide is ignored, and the views keep their current text.
        epg?.let { updateEpgOnMain(this, it) }
    }

    fun retryPlayback() {
        // Does nothing before the first channel is requested.
        current?.let { playChannel(true, it) }
    }

    /** Plays the channel whose number was typed. */
    fun handleChannelEntry() {
        // Empty or too many digits give null, which matches no channel.
        val number = digits.toIntOrNull()
        // Cleared first, so the next entry starts empty whatever the result.
        digits = ""
        // Searches all channels, not only the shown category; with no match the info bar is
        // hidden.
        channelViewModel.channelListFlow.value.second.firstOrNull { it.number == number }?.let { playChannel(true, it) }
            ?: hideInfoBar()
    }

    /** Puts all channels back in the drawer's list. */
    fun showChannelList() {
        val all = channelViewModel.channelListFlow.value.second
        // With the empty name, onChannels later treats the shown list as having no category.
        channelViewModel.setChannels("", all)
        mainActivity.showChannels("", all)
    }

    fun clearEpgViews() {
        text(R.id.live_info_program).text = ""
        programGuide.setPrograms(emptyList())
    }

    fun hideInfoBar() {
        infoBar?.visibility = View.GONE
    }

    private fun showInfoBar(number: String, name: String) {
        text(R.id.live_info_number).text = number
        text(R.id.live_info_name).text = name
        infoBar?.alpha = 1f
        infoBar?.visibility = View.VISIBLE
        // Replacing infoTimer restarts the 5-second hide on every call.
        infoTimer = ChannelTimer(this, null, 5_000L, ChannelTimer.MODE_OSD)
    }

    /** Any key press: cancels the sleep countdown and restarts the wait for it. */
    fun restartIdle() {
        countdownViewModel.cancel()
        // Removing before posting keeps a single pending idle task.
        idleHandler.removeCallbacks(idleTask)
        idleHandler.postDelayed(idleTask, IDLE_MS)
    }

    /** A released remote key; every key also restarts the wait for the sleep countdown. */
    private fun onKey(code: Int) {
        restartIdle()
        when (code) {
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                // Zapping walks the shown list, so it stays within the chosen category.
                val list = channelViewModel.channelsFlow.value.second
                if (list.isEmpty()) return
                val step = if (code == KeyEvent.KEYCODE_CHANNEL_UP) 1 else -1
                // mod wraps both ways: with 5 channels, down from 0 gives 4 and up from 4 gives 0.
                channelViewModel.selectedPosition = (channelViewModel.selectedPosition + step).mod(list.size)
                val next = list[channelViewModel.selectedPosition]
                showInfoBar(next.number.toString(), next.name)
                zapTimer?.cancel()
                // Only the latest press keeps a timer, built for the channel now shown in the info
                // bar.
                zapTimer = ChannelTimer(this, next.toChannelDTO(), ZAP_MS, ChannelTimer.MODE_PASS_ON).also { it.start() }
            }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                // The digit is appended as text: KEYCODE_5 after "1" gives "15".
                digits += code - KeyEvent.KEYCODE_0
                showInfoBar(digits, "")
                entryTimer?.cancel()
                entryTimer = PlaybackCountDownTimer(this, ZAP_MS).also { it.start() }
            }
            KeyEvent.KEYCODE_BACK -> DrawerCloseCheck(this)
            KeyEvent.KEYCODE_GUIDE -> programGuide.isVisible = !programGuide.isVisible
        }
    }

    companion object {
        /** No key for this long starts the sleep countdown. */
        const val IDLE_MS = 4 * 60 * 60 * 1000L
        /**
         * The wait shared by the zap timer and the number-entry timer.
         */
        const val ZAP_MS = 1_500L
    }
}

/** Shows [epg]: the programme on air in the info bar and the list in the programme guide. */
internal fun updateEpgOnMain(owner: PlayerFragment, epg: Epg) {
    // An empty list or an out-of-range index leaves the programme title empty.
    owner.text(R.id.live_info_program).text = epg.programs.getOrNull(epg.currentProgram)?.title ?: ""
    owner.programGuide.setPrograms(epg.programs)
}
