package app.playback

import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

/**
 * Suspends for as long as showGoToHome keeps emitting.
 */
internal suspend fun collectPlayerFlow(activity: PlaybackActivity) {
    activity.viewModel.seriesEnded.collect(ChannelMenuListener(activity, 0))
}
