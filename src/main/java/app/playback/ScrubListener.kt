/*
 * Keeps the activity's isSeeking flag raised and its controls shown while the user drags the time
 * bar, then seeks the player to the released position.
 */
package app.playback

import androidx.media3.ui.TimeBar
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

/** Scrub bar drag callbacks. */
internal class ScrubListener(
    private val activity: PlaybackActivity
) : TimeBar.OnScrubListener {
    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        activity.isSeeking = true
        activity.showControls()
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        activity.isSeeking = true
        activity.showControls()
    }

    /**
     * The seek runs even when canceled is true.
     */
    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        activity.player.seekTo(position)
        activity.isSeeking = false
    }
}
