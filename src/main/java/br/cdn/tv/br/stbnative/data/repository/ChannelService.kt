/*
 * Builds the live-TV calls on ApiClient, reading the base URL afresh for each request. List and
 * single-channel calls return ResourceSuccessError with the parsed data or the error text. getEpg
 * returns the raw body whatever the status, and getLicense returns null on any failure.
 * storeLicense writes "DRM_LICENSE" only when a URL came back, so a refused call keeps the
 * previously stored one.
 */
package br.cdn.tv.br.stbnative.data.repository

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.data.remote.ApiResponse
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

/** Blocking calls to the live-TV endpoints; run them off the main thread. */
class ChannelService(private val context: Context, private val pref: SharedPreferences) {

    private fun get(path: String, token: String) =
        ApiClient(Config(context, pref).get(PropertiesEnum.BASE_URL) ?: "").get(path, token)

    /**
     * The data lambda runs only on success, so a parse is never tried on an error body.
     */
    private fun result(response: ApiResponse, data: (ApiResponse) -> Any?) =
        if (response.ok) ResourceSuccessError(Status.SUCCESS, data(response), null)
        else ResourceSuccessError(Status.ERROR, null, response.body)

    /**
     * The answer is parsed as an array so Gson knows the element class, then turned into a List
     * for HomeViewModel's cast.
     */
    fun getCategories(token: String): ResourceSuccessError =
        result(get("/api/categories", token)) { it.parse<Array<Categories>>().toList() }

    fun getChannels(token: String): ResourceSuccessError =
        result(get("/api/channels", token)) { it.parse<Array<ChannelData>>().toList() }

    fun getChannel(id: Int, token: String): ResourceSuccessError =
        result(get("/api/channels/$id", token)) { it.parse<ChannelData>() }

    /** The guide JSON: {"channelId","programs":[{"title","start","end"}]}. */
    fun getEpg(id: Int, token: String): String = get("/api/channels/$id/epg", token).body

    /** The DRM license URL, or null when the server refuses. */
    fun getLicense(token: String): String? =
        get("/api/drm/license", token).takeIf { it.ok }?.parse<Map<String, String>>()?.get("license")

    /** Fetches the license URL, stores it as "DRM_LICENSE", which ChannelLoader reads, and returns it. */
    fun storeLicense(token: String) = getLicense(token)?.also { pref.edit().putString("DRM_LICENSE", it).apply() }
}
