/*
 * Gives the player VOD title and season data as Resource values. Each call runs on the IO
 * dispatcher with a new ApiClient built from the base URL current at that moment, and on success
 * parses the body into the requested class.
 */
package br.cdn.tv.br.stbnative.data.repository

import br.cdn.tv.br.stbnative.data.di.manager.BaseUrlManager
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.data.remote.ApiResponse
import br.cdn.tv.br.stbnative.utils.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject

/** The part of GET /api/vod/{name} that the player reads; a film has no episodes. */
class VodInfo(val name: String?, val title: String?, val episodes: List<Any>?)

class EpisodeMetadata(val portugueseTitleEpisode: String?, val episodeNumber: Int?)

/** An episode: name is its VOD name. */
class Episode(val name: String?, val metadata: EpisodeMetadata?)

/** Seasons by number, each holding its episodes by number; null for a movie. */
class VodMetadata(val seasons: Map<String, Map<String, Episode>>?)

/** VOD calls of the player. */
class VodRepository @Inject constructor(private val baseUrlManager: BaseUrlManager) {

    suspend fun getVod(vodName: String, token: String): Resource<VodInfo> = call { get("/api/vod/$vodName", token) }

    suspend fun getMetadata(category: String, vodName: String, token: String): Resource<VodMetadata> =
        call { get("/api/vod/$vodName/metadata?category=$category", token) }

    /**
     * Inline and reified so that each caller's result class reaches Gson; the request lambda picks
     * the path.
     */
    private suspend inline fun <reified T> call(crossinline request: ApiClient.() -> ApiResponse): Resource<T> =
        withContext(Dispatchers.IO) {
            val res = ApiClient(baseUrlManager.getBaseUrl()).request()
            // Anything but 2xx, including code -1 for a failed connection, becomes Resource.Error
            // with the body text.
            if (res.ok) Resource.Success(res.parse<T>()) else Resource.Error(res.body)
        }
}
