/*
 * A coroutine body that loops while MainActivity.isJobActive holds. Each round sleeps, renews the
 * session token, reloads the lists into HomeViewModel on the IO dispatcher, then asks the activity
 * to refresh. It shares the token through the "token" preference, which TokenLoginCoroutine also
 * writes.
 */
package app.vod

import auth.TokenRenewer
import auth.putToken
import br.cdn.tv.br.stbnative.data.repository.ChannelService
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reloads the channel list every [INTERVAL] ms until MainActivity.stopJob(), first renewing the
 * session token with the stored refresh token, so that it never runs out while the app is open.
 */
class PollingCoroutine(val activity: MainActivity) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is tested only at the top of the loop, so clearing it during a sleep still lets
        // that round renew and reload once more, unless the coroutine itself is cancelled.
        activity.isJobActive = true
        val pref = activity.getAppPreferences()
        val viewModel = activity.getHomeViewModel()
        while (activity.isJobActive) {
            // Because it sleeps first, the first reload comes a full interval after start, not at
            // once.
            delay(INTERVAL)
            val renewed = TokenRenewer(activity, pref).renew(pref.getString("rtoken", "") ?: "")
            // When renewal fails, the stored token stays, and the reload below uses it.
            if (renewed.status == Status.SUCCESS) pref.edit().putToken(pref, (renewed.data as AuthRenewResponseDTO).token).apply()
            val token = pref.getString("token", "") ?: ""
            withContext(Dispatchers.IO) { viewModel.load(ChannelService(activity, pref), token) }
            activity.triggerRefresh()
        }
    }

    companion object {
        const val INTERVAL = 60_000L
    }
}
