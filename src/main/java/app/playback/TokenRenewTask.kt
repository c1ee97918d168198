/*
 * Renews the playback token and, on success, saves it, rebuilds the current item's HLS manifest
 * URL with the new token, and swaps the player's source while keeping its position. The renew call
 * runs on the caller's context; only player work moves to the main thread. On error the message is
 * logged and the player is left as it was.
 */
package app.playback

import android.content.SharedPreferences
import android.util.Log
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import br.cdn.tv.br.stbnative.utils.Status
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.hls.HlsMediaSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import auth.TokenRenewer
import auth.putToken

/** Token renewal coroutine. */
internal suspend fun renewToken(token: String?, activity: PlaybackActivity, editor: SharedPreferences.Editor) {
    // A null or empty token means no renewal and no log entry.
    if (token.isNullOrEmpty()) return
    val tokenRenewer = TokenRenewer(activity.applicationContext, activity.pref)
    val result = tokenRenewer.renew(token)
    // Statuses other than SUCCESS and ERROR fall through with no action.
    when (result.status) {
        Status.SUCCESS -> {
            // The new token is saved and applied before activity.token changes, so later requests
            // use it.
            editor.putToken(activity.pref, (result.data as AuthRenewResponseDTO).token)
            editor.apply()
            activity.token = (result.data as AuthRenewResponseDTO).token
            val manifestURL = activity.baseUrl + "/media/v/" + activity.currentVodName + "/a/playlist.m3u8?vod=" + activity.currentVodName + "&t=" + (result.data as AuthRenewResponseDTO).token
            withContext(Dispatchers.Main) {
                val mediaItem = MediaItem.fromUri(manifestURL)
                // Playback is held off while the source is replaced, then resumePlayback is called
                // after the seek is queued.
                activity.player.setPlayWhenReady(false)
                // The position is read before the new source replaces the old one, then restored with seekTo.
                val position = activity.player.currentPosition
                // tokenLifetime takes the lifetime returned with the new token.
                activity.tokenLifetime = (result.data as AuthRenewResponseDTO).lifetime
                val hlsMediaSource = HlsMediaSource.Factory(activity.httpDataSourceFactory).createMediaSource(mediaItem)
                activity.player.setMediaSource(hlsMediaSource)
                activity.player.seekTo(position)
                activity.resumePlayback()
            }
        }
        Status.ERROR -> Log.i("VOD-PLAYER", result.message.toString())
    }
}
