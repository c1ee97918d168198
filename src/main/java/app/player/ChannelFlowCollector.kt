package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Coletor de ChannelViewModel.epgFlow: cada novo Epg é aplicado à tela na thread principal.
 */
internal suspend fun ChannelFlowCollector(owner: PlayerFragment) {
    // collectLatest cancels the pending update when a newer Epg arrives, so only the latest one
    // reaches the screen.
    owner.channelViewModel.epgFlow.collectLatest { epg ->
        withContext(Dispatchers.Main) {
            updateEpgOnMain(owner, epg)
        }
    }
}
