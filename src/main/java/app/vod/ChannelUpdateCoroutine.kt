/*
 * Written as a class implementing a suspend lambda type, so an instance can be passed straight to
 * a coroutine builder. Preference reads and the reload stay on the caller's dispatcher, and only
 * the ViewModel lookup and the login switch to Main.
 */
package app.vod

import br.cdn.tv.br.stbnative.data.repository.ChannelService
import br.cdn.tv.br.stbnative.presentation.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SHOULD_UPDATE_XML start (runs on IO): reloads the channel list when a session token is stored,
 * then opens the login when no session ("rtoken") is stored.
 */
class ChannelUpdateCoroutine(val activity: MainActivity) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val pref = activity.getAppPreferences()
        // Fetched on the main thread.
        val viewModel = withContext(Dispatchers.Main) { activity.getHomeViewModel() }
        val token = pref.getString("token", "")
        // A null or empty token skips the reload.
        if (!token.isNullOrEmpty()) viewModel.load(ChannelService(activity, pref), token)
        // Independent of the token check, so a reload can run and the login still open.
        if (pref.getString("rtoken", "").isNullOrBlank()) withContext(Dispatchers.Main) { activity.openLogin() }
    }
}
