/*
 * Plain holder of the live player's flows; its writers and readers are the player fragment and the
 * drawer adapters, and it runs no loads of its own. The full list and the shown list are separate
 * flows, so filtering by category never loses channels.
 */
package app.player

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import br.cdn.tv.br.stbnative.data.mapper.toChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live player state: all channels ([channelListFlow]), the list shown now ([channelsFlow], with its
 * category name), categories, the playing channel's guide and the parental lock.
 */
@HiltViewModel
class ChannelViewModel @Inject constructor(val prefs: SharedPreferences) : ViewModel() {
    /**
     * An empty guide for channel id 0 until setEpg is called.
     */
    val epgFlow = MutableStateFlow(Epg(0, emptyList(), 0))
    /**
     * Starts locked.
     */
    val lockFlow = MutableStateFlow(true)
    val channelListFlow = MutableStateFlow(Pair("", emptyList<ChannelData>()))
    val channelsFlow = MutableStateFlow(Pair("", emptyList<ChannelData>()))
    /**
     * A read-only view of channelsFlow, with the same value.
     */
    val channelsState: StateFlow<Pair<String, List<ChannelData>>> get() = channelsFlow
    val categories = MutableStateFlow(emptyList<Categories>())
    var selectedPosition = 0
    /**
     * Same value as selectedPosition.
     */
    val currentIndex: Int get() = selectedPosition

    fun setEpg(epg: Epg) {
        epgFlow.value = epg
    }

    fun setChannels(name: String, list: List<ChannelData>?) {
        channelsFlow.value = Pair(name, list ?: emptyList())
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside the shown list.
     */
    fun channelInfoAt(index: Int): ChannelData = channelsFlow.value.second[index]

    fun channelAt(index: Int) = channelInfoAt(index).toChannelDTO()

    /**
     * Searches the full list; the first match wins on duplicate names, and NoSuchElementException
     * is thrown when none matches.
     */
    fun channelByName(name: String) = channelListFlow.value.second.first { it.name == name }
}
