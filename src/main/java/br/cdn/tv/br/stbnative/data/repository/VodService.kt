/*
 * Catalogue, purchase-list and watch-time calls for the VOD screens. The base URL is fixed when
 * the service is made. The token is read from preferences on every call, so a token renewed since
 * then is used.
 */
package br.cdn.tv.br.stbnative.data.repository

import android.content.Context
import android.content.SharedPreferences
import app.vod.VodItem
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** VOD calls to the server. The callback calls block, so they run off the main thread. */
class VodService(config: Config, private val pref: SharedPreferences, context: Context) {
    private val api = ApiClient(config.get(PropertiesEnum.BASE_URL) ?: "")

    private val token get() = pref.getString("token", null)

    /** The catalogue answer; a failed call gives an empty one. */
    class VodList(val list: List<VodItem> = emptyList())

    /** Loads the catalogue in one go, so total and current are both its size. */
    fun getCategoriesWithProgress(cb: (VodList, Int, Int) -> Unit) {
        val res = api.get("/api/vod", token)
        // The answer must be an object with a "list" array. Any failure hands the callback an
        // empty catalogue with counts 0 and 0.
        val vods = if (res.ok) res.parse<VodList>() else VodList()
        cb(vods, vods.list.size, vods.list.size)
    }

    /** Names of the selling titles this user bought. */
    fun getSoldCategory(cb: (List<String>) -> Unit) {
        val res = api.get("/api/vod/sold", token)
        // A failed call gives an empty list, which reads as nothing bought.
        cb(if (res.ok) res.parse<List<String>>() else emptyList())
    }

    /** Stores how far (in seconds) the user watched a title. */
    suspend fun updateTime(vodName: String, seconds: Int) {
        withContext(Dispatchers.IO) { api.post("/api/vod/$vodName/time", mapOf("seconds" to seconds), token) }
    }
}
