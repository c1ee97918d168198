package app.vod

import br.cdn.tv.br.stbnative.data.repository.ChannelService
import br.cdn.tv.br.stbnative.presentation.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Reloads the channel list every [INTERVAL] ms until MainActivity.stopJob(). */
class PollingCoroutine(val activity: MainActivity) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.isJobActive = true
        val pref = activity.getAppPreferences()
        val viewModel = activity.getHomeViewModel()
        while (activity.isJobActive) {
            delay(INTERVAL)
            val token = pref.getString("token", "") ?: ""
            withContext(Dispatchers.IO) { viewModel.load(ChannelService(activity, pref), token) }
            activity.triggerRefresh()
        }
    }

    companion object {
        const val INTERVAL = 60_000L
    }
}
