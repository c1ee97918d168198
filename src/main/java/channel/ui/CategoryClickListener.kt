/*
 * Handles a click on a category row. It selects that category on the adapter's PlayerFragment,
 * narrows the view model's full channel list to the channels tagged with it, and passes the result
 * to both the view model and the main activity. Nothing happens while the adapter has no fragment.
 * Along the way it clears the activity's pending-refresh flag and the fragment's profile-switching
 * flag, and saves the category name to preferences.
 */
package channel.ui

import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import android.view.View

class CategoryClickListener(
    val adapter: CategoryAdapter,
    val position: Int,
    val category: Categories
) : View.OnClickListener {

    override fun onClick(v: View) {
        val fragment = adapter.fragment ?: return
        val editor = fragment.pref.edit()
        editor.putString("categoryName", category.name).apply()
        // atualiza lista
        val activity = fragment.mainActivity
        activity.isPendingRefresh = false
        fragment.isProfileSwitching = false

        val channelViewModel = fragment.channelViewModel

        // Re-emits the current channelListFlow pair unchanged on channelsFlow before the filtered
        // list is set below.
        val res = fragment.channelViewModel.channelListFlow.value.second
        channelViewModel.channelsFlow.tryEmit(
            Pair(
                fragment.channelViewModel.channelListFlow.value.first,
                res
            )
        )

        // Atualizar categorias
        fragment.updateCategories()

        // Seleciona categoria
        fragment.categories = category

        // Filtra canais pela categoria
        val channels = fragment.channelViewModel.channelListFlow.value.second
        // A channel is kept when its category ids contain this category's id as a Long; with id 7,
        // a channel tagged [3, 7] is kept and one tagged [3] is dropped.
        val filteredChannel = ArrayList<ChannelData>()
        for (channelData in channels) {
            if (channelData.getCategories().contains(category.getId().toLong())) {
                filteredChannel.add(channelData)
            }
        }

        // Popular grid de canais
        val categoryName = category.getName() ?: run {
            // sem nome: usa o da primeira categoria disponível
            val firstCategory = fragment.channelViewModel.categories.value.firstOrNull()
            if (firstCategory != null) firstCategory.getName() else ""
        }

        channelViewModel.setChannels(categoryName, filteredChannel)

        activity.showChannels(category.getName() ?: "", filteredChannel)
        activity.showChannelCategory(category, position, filteredChannel, fragment)

        // label atual e last state
        fragment.lastPosition = position
        activity.lastQuery = fragment.categories!!.name ?: ""

        // salva nome da categoria
        if (!category.getName().isNullOrEmpty()) {
            fragment.pref.edit().putString("categoryName", category.getName()).apply()
        }

    }
}
