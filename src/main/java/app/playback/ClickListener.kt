/*
 * The timer is cancelled and the card hidden before playNextEpisode runs; a null timer is simply
 * skipped.
 */
package app.playback

import android.view.View
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

/** A click on the countdown card skips the countdown: the next episode plays (or the player closes). */
class ClickListener(private val activity: PlaybackActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.countdownTimer?.cancel()
        activity.cardCountdown.visibility = View.GONE
        activity.playNextEpisode()
    }
}
