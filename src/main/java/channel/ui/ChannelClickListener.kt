/*
 * Handles a click on a channel row. If the fragment is present, the side drawer is open and no
 * channel switch is under way, it clears the EPG and reloads the full channel list into the view
 * model. It then plays the clicked channel unless the "inProfile" preference is set, records
 * pending channels, updates the search bar and closes the drawer. Otherwise it opens the drawer
 * and scrolls it to the top. In every case the clicked row ends up unselected and focused.
 */
package channel.ui

import app.util.ActivityResolver
import android.view.View
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.mapper.toChannelDTO
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import app.player.ChannelFlowCollector
import kotlinx.coroutines.launch
import java.util.Locale

class ChannelClickListener(
    val adapter: ChannelAdapter,
    val position: Int,
    val channel: ChannelData,
    val holder: ChannelViewHolder
) : View.OnClickListener {

    override fun onClick(v: View) {
        val fragment = adapter.fragment
        if (fragment != null) {
            val mainActivity = fragment.mainActivity

            val currentDrawerLayout = mainActivity.binding.drawerLayout
            val isDrawerOpen = currentDrawerLayout.isDrawerOpen(GravityCompat.START)
            if (isDrawerOpen && !fragment.isChannelSwitching) {
                // atualiza o playlist no estado atual
                fragment.isProfileSwitching = true
                fragment.clearEpgViews()

                // An Epg with zero values and no programs replaces the current one before the
                // collector starts.
                val emptyEpg = Epg(0, emptyList(), 0)
                fragment.channelViewModel.setEpg(emptyEpg)

                fragment.hideInfoBar()
                // The collector runs in the fragment's lifecycleScope, so it is cancelled when the
                // fragment's lifecycle is destroyed.
                fragment.lifecycleScope.launch { ChannelFlowCollector(fragment) }

                mainActivity.isPendingRefresh = true

                // This uses the activity's full channel list, not a category-filtered one;
                // channelList must be non-null here or the !! throws.
                val channels = mainActivity.channelList!!.value

                // determina a categoria atual
                var title: String? = null
                if (fragment.categories != null) {
                    title = fragment.categories?.name
                }

                // With no selected category, or one without a name, the list is labelled "".
                if (title == null) {
                    title = ""
                }
                fragment.channelViewModel.setChannels(title, channels)

                // reproduz canal
                fragment.isChannelSwitching = true

                if (!fragment.pref.getBoolean("inProfile", false)) {
                    fragment.pref.edit().putBoolean("inProfile", false).apply()

                    // The fragment's context must resolve to a MainActivity, or the cast or the !!
                    // throws.
                    var targetActivity = ActivityResolver.findActivity(fragment.context) as MainActivity?
                    targetActivity!!.setSearchQuery(channel.name)

                    targetActivity = ActivityResolver.findActivity(fragment.context) as MainActivity?
                    targetActivity!!.toggleDrawer(false)

                    fragment.channelViewModel.selectedPosition = position

                    fragment.channelViewModel.setEpg(Epg(0, emptyList(), 0))
                    // The DTO starts from an empty EPG, receives the EPG loaded by the fragment,
                    // and has its current program reset to index 0.
                    val ch = channel.toChannelDTO()
                    ch.epg = Epg(0, emptyList(), 0)
                    ch.addEpg(fragment.loadEpg(ch))
                    ch.epg?.currentProgram = 0

                    // Locale.ROOT keeps the upper-casing independent of the device locale, for
                    // example the Turkish dotted i.
                    fragment.profileLabel =
                        fragment.getString(R.string.label_put_playlist_name).uppercase(Locale.ROOT)
                    fragment.playChannel(true, channel)
                    fragment.isChannelSwitching = false
                }

                // pendingChannels
                val categoryName: String = fragment.categories?.name ?: ""
                val channelList =
                    fragment.channelViewModel.channelListFlow.value.second
                // Stored only if isProfileSwitching, set at the start of this branch, is still
                // true after the calls above.
                if (fragment.isProfileSwitching) {
                    fragment.pendingChannels =
                        Pair(categoryName, channelList)
                }

                // atualiza nome do canal na searchbar
                val name = channel.name
                mainActivity.setSearchQuery(name ?: "")

                // fecha drawer
                mainActivity.closeDrawer()

                // atualiza o off-set
                mainActivity.channelOffset = fragment.lastPosition
            } else {
                mainActivity.openDrawerAndScrollTop()
            }
        }

        // Runs whether or not a fragment is attached, so the clicked row always ends unselected
        // and holding focus.
        holder.itemView.setSelected(false)
        holder.itemView.requestFocus()
    }
}
