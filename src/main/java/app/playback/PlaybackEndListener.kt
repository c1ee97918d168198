/*
 * Handles the end of playback. If the view model reports a next episode, it loads the episode,
 * starts it, or both, based on the countdown card and the player position. Otherwise it finishes
 * the activity.
 */
package app.playback

import android.view.View
import androidx.media3.common.Player
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

class PlaybackEndListener(private val activity: PlaybackActivity) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {

            val hasNextEpisode = activity.viewModel.nextEpisodeAvailable.value

            if (hasNextEpisode) {
                val currentName = activity.currentVodName
                val nextName    = activity.viewModel.nextEpisode.value?.name

                // When the published next episode has the current video's name and no countdown
                // card shows, the listener only asks the view model to load the following episode
                // and does not start playback.
                if (nextName == currentName &&
                    activity.cardCountdown.visibility != View.VISIBLE
                ) {
                    activity.viewModel.loadNextEpisode(
                        activity.category,
                        activity.currentVodName,
                        activity.token
                    )
                } else if (activity.player.duration <= activity.player.currentPosition) {

                    // While the card shows, starting the next episode is left to the intro timer's
                    // onFinish, which hides the card and calls playNextEpisode.
                    if (activity.cardCountdown.visibility == View.VISIBLE) return // do nothing

                    activity.viewModel.loadNextEpisode(
                        activity.category,
                        activity.currentVodName,
                        activity.token
                    )

                    activity.playNextEpisode()
                }

            } else {
                // No next episode - just finish Player Activity
                activity.finish()
            }

        }
    }
}
