/*
 * Supplies the playback activity's default view model factory on demand, each time it is called as
 * a no-argument function.
 */
package app.playback

import androidx.lifecycle.ViewModelProvider
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

class ActivityFactoryProvider(
    private val activity: PlaybackActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
