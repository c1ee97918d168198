/*
 * A single Runnable type serves several timed jobs on the playback screen; run() picks the job
 * from the constructor arguments, a position of zero or more taking precedence over kind.
 */
package app.playback

import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import kotlinx.coroutines.launch

/**
 * Kind 0 hides the controls, 1 moves the seek bar to the player position, 2 updates the time.
 * Built with a position (seconds), it sends the player's position to the server as the watching
 * time, and again every 20 s, so that the watching time follows playback.
 */
class PlaybackRunnable(
    private val activity: PlaybackActivity,
    private val position: Long,
    private val kind: Int
) : Runnable {

    /**
     * -1 marks a runnable without a position, so run() goes by kind.
     */
    constructor(activity: PlaybackActivity, kind: Int) : this(activity, -1L, kind)

    override fun run() {
        when {
            position >= 0 -> {
                // currentPosition is in milliseconds and is divided by 1000, e.g. 95,400 ms sends
                // 95; the constructor's position only selects this branch.
                activity.lifecycleScope.launch { WatchTimeUpdater(activity, activity.player.currentPosition / 1000)() }
                // Reposting itself keeps the update running until the runnable is removed from
                // timeHandler.
                activity.timeHandler.postDelayed(this, 20_000)
            }
            kind == 0 -> activity.hideControls()
            kind == 1 -> activity.seekbar.setPosition(activity.player.currentPosition)
            else -> activity.updateTimeUi()
        }
    }
}
