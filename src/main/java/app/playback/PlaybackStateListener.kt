package app.playback

import androidx.media3.common.Player
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

internal class PlaybackStateListener(
    private val activity: PlaybackActivity
) : Player.Listener {
    /**
     * Every transition to ready posts another 1 s poll.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        // Start position polling once the player is ready.
        if (playbackState == Player.STATE_READY) activity.playerView.postDelayed(
            TaskRunnable(activity, 0), 1000L
        )
    }
}
