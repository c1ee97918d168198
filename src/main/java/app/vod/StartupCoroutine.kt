/*
 * Implements the suspend receiver function type so it can be passed to launch; its single step
 * runs updateVodVisibility in the launching context.
 */
package app.vod

import br.cdn.tv.br.stbnative.presentation.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Start-up work of MainActivity: applies the stored VOD visibility before sign-in refreshes it. */
class StartupCoroutine(val activity: MainActivity) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.updateVodVisibility()
    }
}
