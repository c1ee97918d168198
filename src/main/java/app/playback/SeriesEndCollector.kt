/*
 * Only true changes the card's text; false leaves whatever text the card already shows.
 */
package app.playback

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import kotlinx.coroutines.flow.FlowCollector

/** At the series' end the countdown card offers the way home instead of a next episode. */
class SeriesEndCollector(private val activity: PlaybackActivity, private val kind: Int) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) activity.cardCountdownText.text = activity.getString(R.string.go_to_home_title)
    }
}
