package app.player

import android.view.Gravity
import app.util.ActivityResolver
import br.cdn.tv.br.stbnative.presentation.MainActivity

/**
 * Se o drawer estiver aberto, mostra a lista de canais, reinicia o índice
 * selecionado na activity quando há canais e fecha o drawer.
 */
internal fun DrawerCloseCheck(owner: PlayerFragment) {
    // Throws if the context does not resolve to a MainActivity.
    val activity = (ActivityResolver.findActivity(owner.context) as? MainActivity)!!
    if (activity.binding.drawerLayout.isDrawerOpen(Gravity.START)) {
        owner.showChannelList()
        // The index is reset only when channels exist, so 0 always points at a real entry.
        if (!owner.channelViewModel.channelsState.value.second.isEmpty()) {
            owner.mainActivity.currentCategoryIndex = 0
        }

        owner.mainActivity.closeDrawer()
    }
}
