/*
 * Holds the live-TV lists as state flows for the screens to observe. load() fetches categories,
 * then channels, on the calling thread. TokenLoginCoroutine copies the results into the selected
 * flows at sign-in, while PollingCoroutine reloads only the unselected ones.
 */
package app.vod

import androidx.lifecycle.ViewModel
import br.cdn.tv.br.stbnative.data.repository.ChannelService
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow

/** Channels and categories loaded from the server, and the copies PlayerFragment starts with. */
@HiltViewModel
class HomeViewModel @Inject constructor() : ViewModel() {
    /**
     * A failed call or a non-list answer leaves the previous value, so a failed poll keeps the
     * last good list.
     */
    val channels = MutableStateFlow<List<ChannelData>>(emptyList())
    /**
     * This is copied from channels at sign-in, and later polls update channels but not this copy.
     */
    val selectedChannels = MutableStateFlow<List<ChannelData>>(emptyList())
    val categories = MutableStateFlow<List<Categories>>(emptyList())
    val selectedCategories = MutableStateFlow<List<Categories>>(emptyList())

    /** Reloads categories and channels with the session token (blocking: call it off the main thread). */
    @Suppress("UNCHECKED_CAST")
    fun load(service: ChannelService, token: String) {
        (service.getCategories(token).data as? List<Categories>)?.let { categories.value = it }
        (service.getChannels(token).data as? List<ChannelData>)?.let { channels.value = it }
    }
}
