/*
 * Keeps the playback activity's controls in step with the media3 player: the spinner, the
 * play/pause icon, the error frame and the seek bar. On each ready state it re-posts a delayed
 * PlaybackRunnable and resumes playback. Only the first ready state, guarded by tracksLoaded,
 * fills the audio and subtitle menus from the HLS multivariant playlist. Timeline changes for HLS
 * content disable renderer index 2, seek once to the resume time and refresh the seek bar. Many
 * activity fields are read and written here, so any change must match how the activity uses them.
 */
package app.playback

import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest
import formatting.formatTime
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

class PlayerUiListener(
    private val activity: PlaybackActivity
) : Player.Listener {

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        if (isPlaying) {
            activity.onPlaybackStarted()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)

        // The icon follows player.isPlaying at callback time, not the playWhenReady argument.
        activity.playPause
            .setImageResource(if (activity.player.isPlaying) R.drawable.ic_baseline_pause_short_py else R.drawable.ic_play_zp)

        activity.loadingSpinner.visibility = View.GONE
    }

    override fun onPlaybackStateChanged(state: Int) {
        super.onPlaybackStateChanged(state)
        when (state) {
            Player.STATE_BUFFERING -> activity.loadingSpinner.visibility = View.VISIBLE

            Player.STATE_READY     -> {
                activity.loadingSpinner.visibility = View.GONE
                activity.hasError = false
                activity.errorFrame.visibility = View.GONE
                // Clears pending callbacks so that each ready state leaves a single
                // PlaybackRunnable queued instead of stacking one per transition.
                activity.timeHandler.removeCallbacksAndMessages(null)

                // The position is truncated to whole seconds, so 95,400 ms becomes 95. The
                // runnable fires 20 seconds later.
                val positionSeconds = activity.player.currentPosition / 1000
                activity.timeHandler.postDelayed(PlaybackRunnable(activity, positionSeconds, 0), 20_000)

                activity.player.apply {
                    // Every ready state, including the one after buffering, restarts playback.
                    playWhenReady = true
                    play()
                }

                if (!activity.tracksLoaded) {
                    activity.tracksLoaded = true
                    activity.totalTime.text = formatTime(activity.player.duration)

                    activity.updateTimeUi()
                    activity.audioList.removeAllViews()
                    activity.subtitleList.removeAllViews()
                    activity.setupTrackMenus()
                    activity.playPause.requestFocus()

                    /* áudios */
                    val hlsManifest = activity.player.currentManifest as HlsManifest
                    activity.audioPlaylist = hlsManifest.multivariantPlaylist.audios
                    if (activity.audioPlaylist.isNotEmpty()) {
                        val seen = mutableSetOf<String>()
                        activity.audioPlaylist.forEachIndexed { idx, audio ->
                            val safeName = String(audio.name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                            // Renditions sharing language and name, such as two "en_English"
                            // entries in different groups, produce only the first button.
                            val lang     = "${audio.format.language}_$safeName"
                            if (lang !in seen) {
                                seen += lang
                                activity.addTrackOption(
                                    audio.name,
                                    activity.audioList,
                                    audio.groupId,
                                    idx == activity.audioPlaylist.lastIndex
                                )
                            }
                        }

                        try {
                            // Selects the first audio button when none is selected. The catch
                            // repeats that selection if the lookup or the cast throws.
                            if (activity.findSelectedAudioButton() == null && activity.audioList.childCount != 0) {
                                activity.latestAudioSelectedElement = activity.audioList.getChildAt(0) as TextView
                                activity.handleAudioButton(activity.latestAudioSelectedElement)
                            }
                        } catch (e: Exception) {
                            // fall back to the first audio track
                            if (activity.audioList.childCount != 0) {
                                activity.latestAudioSelectedElement = activity.audioList.getChildAt(0) as TextView
                                activity.handleAudioButton(activity.latestAudioSelectedElement)
                            }
                        }
                    }

                    /* legendas */
                    val subtitleManifest = (activity.player.currentManifest as HlsManifest)
                    activity.closeCaptionList = subtitleManifest.multivariantPlaylist.subtitles
                    if (activity.closeCaptionList.isNotEmpty()) {
                        activity.closeCaptionList.forEach {
                            // Subtitles are added without deduplication, and the last flag is
                            // always false.
                            activity.addTrackOption(
                                it.name,
                                activity.subtitleList,
                                it.groupId,
                                false
                            )
                        }
                    }
                }
            }

            Player.STATE_ENDED -> activity.loadingSpinner.visibility = View.GONE
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)

        activity.errorMessage.text = error.localizedMessage
        activity.errorFrame.visibility = View.VISIBLE
        activity.loadingSpinner.visibility = View.GONE
        activity.btnRetry.requestFocus()
        // hasError is set here and cleared on the next ready state. The seek bar and header are
        // hidden until then.
        activity.hasError = true

        activity.seekbarArea.visibility = View.GONE
        activity.headerArea.visibility = View.GONE
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        if (activity.player.currentManifest is HlsManifest) {
            // Renderer index 2 is disabled again on every HLS timeline change.
            activity.trackSelector
                .setParameters(
                    activity.trackSelector.buildUponParameters()
                        .setRendererDisabled(2, true)
                )

            activity.loadingSpinner.visibility = View.GONE
            // hasSeeked makes the resume seek happen once. resumeTime is in seconds, so 90 seeks
            // to 90,000 ms.
            if (!activity.hasSeeked) {
                activity.hasSeeked = true
                activity.player.seekTo(activity.resumeTime * 1_000L)
            }
            activity.seekbar.setDuration(activity.player.duration)
            activity.seekbar.setPosition(activity.player.currentPosition)
        }
    }
}
