/*
 * A coroutine body that renews the session from a refresh token. On the IO dispatcher it loads the
 * lists, stores the DRM licence and fetches the user; back in the caller's context it updates the
 * screen and picks the first fragment. isLoadingChannels, shared with MainActivity, guards the
 * whole run and is cleared on both the failure path and the success path.
 */
package app.vod

import app.player.ChannelFragment
import app.player.PlayerFragment
import auth.TokenRenewer
import auth.putToken
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.data.repository.ChannelService
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signs in with the stored refresh token: new session token, channels and categories, VOD
 * visibility, logos, polling, then the live player (or ChannelFragment when there is no channel).
 * A refused refresh token is cleared and the login opens.
 */
class TokenLoginCoroutine(val activity: MainActivity, val rtoken: String) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // init() runs from onCreate and onResume: one sign-in at a time.
        if (activity.isLoadingChannels) return
        activity.isLoadingChannels = true
        val pref = activity.getAppPreferences()
        val viewModel = activity.getHomeViewModel()
        val result = TokenRenewer(activity, pref).renew(rtoken)
        if (result.status != Status.SUCCESS) {
            // Both tokens are removed, so neither refused value is used again, and the flag is
            // cleared before openLogin().
            pref.edit().remove("rtoken").remove("token").apply()
            activity.isLoadingChannels = false
            activity.openLogin()
            return
        }
        val token = (result.data as AuthRenewResponseDTO).token
        // The token is stored before the IO block, so later readers of "token" and "userData" see
        // the new one.
        pref.edit().putToken(pref, token).apply()
        val user = withContext(Dispatchers.IO) {
            viewModel.load(ChannelService(activity, pref), token)
            // The first channel's DRM configuration reads the licence URL.
            ChannelService(activity, pref).storeLicense(token)
            ApiClient(Config(activity, pref).get(PropertiesEnum.BASE_URL) ?: "").get("/api/user", token)
        }
        // A failed user call keeps the stored vodVisibility, and a missing field gives false
        // through optBoolean.
        if (user.ok) {
            pref.edit().putBoolean("vodVisibility", JSONObject(user.body).optBoolean("vodVisibility")).apply()
        }
        activity.updateVodVisibility()
        activity.loadLogos()
        activity.stopJob()
        activity.startPolling()
        // The selected lists are copied only after the load, so the player starts from what was
        // just fetched.
        viewModel.selectedChannels.value = viewModel.channels.value
        viewModel.selectedCategories.value = viewModel.categories.value
        // An empty channel list opens ChannelFragment; on a first sign-in, a failed channel call
        // also leaves the list empty.
        activity.replaceFragment(if (viewModel.channels.value.isEmpty()) ChannelFragment() else PlayerFragment())
        activity.isLoadingChannels = false
    }
}
