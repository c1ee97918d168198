/*
 * Returns either the playback activity's view model store or its default creation extras,
 * depending on kind, each time it is invoked.
 */
package app.playback

import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

class ActivityStoreProvider(
    private val activity: PlaybackActivity,
    private val kind: Int           // 0: view model store, otherwise creation extras
) : Function0<Any> {
    override fun invoke(): Any = when (kind) {
        0 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
