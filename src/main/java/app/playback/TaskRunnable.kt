/*
 * A single Runnable whose kind code selects one of several jobs on its target: polling playback
 * position to show the end countdown card and move to the next item, refreshing which program
 * guide cells are still running, lowering thread priority before a wrapped task, and polling a
 * detail screen's status. Each polling branch reposts this same instance to a view or handler, so
 * one object keeps its loop going. The target must be the type its kind casts to, or run throws
 * ClassCastException.
 */
package app.playback

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import br.com.cdntv.presentation.item.ProgramGuideItemView
import programguide.ProgramGuideList
import kotlinx.coroutines.launch

internal class TaskRunnable(private val target: Any, private val kind: Int) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        // A kind not listed matches no branch, so run does nothing.
        when (kind) {
            0 -> {
                // VOD position polling.
                val activity = target as PlaybackActivity
                // remaining marks 5 s before the end; a 600000 ms duration gives 595000.
                val remaining = activity.player.duration - 5000L
                val pos = activity.player.currentPosition
                // In the first 3 s of an item any running countdown is cancelled and its card
                // hidden.
                if (pos < 3000L) {
                    activity.countdownTimer?.cancel()
                    activity.cardCountdown.visibility = View.GONE
                }
                // countdownShown lets the card appear at most once per item; collectVodState
                // clears it for a new item.
                if (!activity.countdownShown) {
                    val timeLeft = remaining - pos
                    // With duration 600000, pos 585000 gives timeLeft 10000, inside the 9000 to
                    // 10500 window, so the card shows 15 s before the end; with 1 s polls the 1.5
                    // s window is usually hit once.
                    if (timeLeft <= 10500L && pos > 0 && timeLeft >= 9000L &&
                        activity.cardCountdown.visibility != View.VISIBLE &&
                        activity.viewModel.videoEnabled.value
                    ) {
                        activity.countdownShown = true
                        activity.viewModel.requestNextVod(activity.category, activity.currentVodName, activity.token)
                        // seriesEnded is read right after the request, so the text follows the
                        // value held at that moment.
                        if (activity.viewModel.seriesEnded.value) {
                            activity.cardCountdownText.text = activity.getString(R.string.go_to_home_title)
                        }
                        activity.cardCountdown.visibility = View.VISIBLE
                        activity.cardCountdown.requestFocus()
                        activity.countdownTimer = PlaybackCountDownTimer(activity).start()
                    }
                }
                // Polling goes on only while playing; once paused, a new loop starts on the next
                // transition to ready in PlaybackStateListener.
                if (activity.player.isPlaying()) {
                    activity.playerView.postDelayed(this, 1000L)
                }
                // remaining + 5000 is the full duration. At the end, the overlay is hidden and the
                // next item is played. An unknown duration (a new item still loading) is no end.
                if (activity.player.duration > 0 && pos >= remaining + 5000L) {
                    activity.circularProgressIndicator.setProgress(100)
                    activity.cardCountdown.visibility = View.GONE
                    activity.stopPlayback()
                    activity.playNextEpisode()
                }
            }
            1 -> {
                // Marks programs that have already ended as inactive, then reschedules itself.
                val currentTime = System.currentTimeMillis()
                // Kind 1 runs on the program guide's own handler.
                val programGuideList = target as ProgramGuideList
                programGuideList.updateCurrentTime(currentTime)
                // Cells are refreshed only while the list is active, but the reschedule below
                // happens either way.
                if (programGuideList.isActive) {
                    // Only rows attached as children of the channel grid are visited.
                    for (i in 0 until programGuideList.channelGrid().getChildCount()) {
                        val rowView = programGuideList.channelGrid().getChildAt(i)

                        if (rowView != null) {
                            val programRecyclerView = rowView.findViewById<RecyclerView>(R.id.ch_menu_program_guide_epg_channel_program_recycler_view)

                            if (programRecyclerView != null) {
                                for (j in 0 until programRecyclerView.getChildCount()) {
                                    val child = programRecyclerView.getChildAt(j)

                                    if (child is ProgramGuideItemView) {
                                        val programSlot = child.programSlot
                                        if (programSlot != null) {
                                            // Every cell in one pass is judged against the single
                                            // time read above; a slot ending exactly at that time
                                            // still counts as running, since the test is strict.
                                            val hasEnded = currentTime > programSlot.endTimeMillis
                                            programSlot.updateState()
                                            child.setActivated(!hasEnded)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reposting even when inactive keeps the loop ticking until the list becomes
                // active again.
                programGuideList.timeHandler.postDelayed(this, ProgramGuideList.TIME_UPDATE_INTERVAL_MS)
            }
            4 -> {
                // Process.setThreadPriority(10) (THREAD_PRIORITY_BACKGROUND), then runs the wrapped task.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                // The lower priority stays on this thread after the task returns.
                (target as Runnable).run()
            }
            6 -> {
                val detailActivity = target as DetailActivity
                // checkStatus runs in a coroutine, so the next 5 s poll is scheduled without
                // waiting for it to finish.
                detailActivity.lifecycleScope.launch { detailActivity.checkStatus() }
                detailActivity.pollHandler.postDelayed(this, 5000L)
            }
        }
    }
}
