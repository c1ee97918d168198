/*
 * Loads a VOD title through the repository and publishes it, along with whether it has episodes,
 * to the player screen; the next-episode state is filled in by NextEpisodeFetcher, which receives
 * this ViewModel. Loads run in viewModelScope, so they stop when the ViewModel is cleared.
 */
package app.playback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.cdn.tv.br.stbnative.data.repository.Episode
import br.cdn.tv.br.stbnative.data.repository.VodInfo
import br.cdn.tv.br.stbnative.data.repository.VodRepository
import br.cdn.tv.br.stbnative.utils.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import javax.inject.Inject

/** The playing title and the episode after it. */
@HiltViewModel
class PlaybackViewModel @Inject constructor(val vodRepository: VodRepository) : ViewModel() {

    /** Each loaded title; VodStateCollector plays it when its name differs from the current one. */
    val vodInfo = MutableSharedFlow<VodInfo>(replay = 1)
    /**
     * Empty until the first successful load.
     */
    var vodTitle = ""
    val videoEnabled = MutableStateFlow(false)

    // Written by NextEpisodeFetcher.
    val nextEpisodeAvailable = MutableStateFlow(false)
    val nextEpisode = MutableStateFlow<Episode?>(null)
    val seriesEnded = MutableStateFlow(false)
    var nextEpisodeLabel = ""
    var currentSeason = ""
    var lastEpisodeOfSeason = false

    fun loadVod(email: String, vodName: String, token: String) {
        viewModelScope.launch {
            // A failed or empty load returns without changing any state or emitting anything.
            val vod = (vodRepository.getVod(vodName, token) as? Resource.Success)?.data ?: return@launch
            // A null title becomes "".
            vodTitle = vod.title ?: ""
            // The next-episode card and its countdown are for a series only.
            videoEnabled.value = !vod.episodes.isNullOrEmpty()
            // Emitted last, after vodTitle and videoEnabled are set, so collectors see both
            // already updated; replay keeps the latest title for later collectors.
            vodInfo.emit(vod)
        }
    }

    /**
     * groupId is passed on as the category.
     */
    fun requestNextVod(groupId: String, vodName: String, token: String) = loadNextEpisode(groupId, vodName, token)

    fun loadNextEpisode(category: String, vodName: String, token: String) {
        // Each call starts a separate fetch; earlier ones are neither cancelled nor merged.
        viewModelScope.launch { NextEpisodeFetcher(this@PlaybackViewModel, category, vodName, token)() }
    }
}
