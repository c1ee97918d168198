/*
 * Reacts to each item emitted by vodInfo by resetting the player to that item's HLS manifest at
 * position zero, then restarting position polling and showing the controls. An emission whose name
 * equals the current item is ignored. collectLatest drops handling of an older value when a newer
 * one arrives.
 */
package app.playback

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.hls.HlsMediaSource
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun collectVodState(activity: PlaybackActivity) {
    activity.viewModel.vodInfo.collectLatest { vodFullInfo ->
        if (activity.currentVodName != vodFullInfo?.name) {
            val manifestURL = activity.baseUrl + "/media/v/" + vodFullInfo?.name + "/a/playlist.m3u8?vod=" + vodFullInfo?.name + "&t=" + activity.token
            // The name is stored before the player work, so a repeat emission of the same item is
            // skipped.
            activity.currentVodName = vodFullInfo?.name ?: ""
            activity.title.setText(activity.viewModel.vodTitle)
            // The launch in lifecycleScope detaches the player work from the collector, so
            // collectLatest does not cancel it; it then switches straight to Main for the player
            // calls.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    activity.player.stop()
                    activity.player.clearMediaItems()
                    activity.lastPosition = 0L
                    val mediaItem = MediaItem.fromUri(manifestURL)
                    activity.player.setPlayWhenReady(false)
                    // tokenLifetime is reset to zero for the new item.
                    activity.tokenLifetime = 0L
                    val hlsMediaSource =
                        HlsMediaSource.Factory(activity.httpDataSourceFactory).createMediaSource(
                            mediaItem
                        )
                    activity.player.addMediaSource(hlsMediaSource)
                    // Each new item starts at zero, not at a saved position.
                    activity.player.seekTo(0L)
                    activity.player.prepare()
                    // Play is requested only after prepare, once the new source is in place.
                    activity.player.setPlayWhenReady(true)
                    // Clearing this lets the end countdown card appear again for the new item.
                    activity.countdownShown = false
                    activity.startPositionUpdates()
                    activity.showControls()
                    activity.playPause.setImageResource(R.drawable.ic_play_filled_24)
                }
            }
        }
    }
}
