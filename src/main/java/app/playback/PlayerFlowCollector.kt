package app.playback

import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

/**
 * Suspends for as long as seriesEnded keeps emitting.
 */
internal suspend fun collectPlayerFlow(activity: PlaybackActivity) {
    activity.viewModel.seriesEnded.collect(SeriesEndCollector(activity, 0))
}
