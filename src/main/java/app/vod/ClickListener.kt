/*
 * Dispatches by kind over the activity's binding: kind 0 steps back from the sub-menu or opens the
 * profile, kind 1 ensures a player before opening the drawer, kind 2 opens VOD, and kind 3 loads
 * the favourite channels into the drawer. Favourites need an existing player fragment.
 */
package app.vod

import android.content.Intent
import android.view.View
import app.player.PlayerFragment
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.presentation.profile.ProfileActivity

/** Top bar buttons: 0 menu (back to categories, else profile), 1 channels, 2 VOD, 3 favourites. */
class ClickListener(val activity: MainActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val binding = activity.binding
        // Null when the container holds another fragment or none.
        val player = activity.supportFragmentManager.findFragmentById(binding.playerContainer.id) as? PlayerFragment
        when (kind) {
            0 -> if (binding.childMenu.visibility == View.VISIBLE) {
                binding.childMenu.visibility = View.GONE
                binding.categoryContainer.visibility = View.VISIBLE
                binding.categoryList.requestFocus()
            } else {
                activity.startActivity(Intent(activity, ProfileActivity::class.java))
            }
            1 -> {
                // A player is created only if none exists; the drawer opens either way.
                if (player == null) activity.replaceFragment(PlayerFragment())
                activity.toggleDrawer(true)
            }
            2 -> activity.startActivity(Intent(activity, VodActivity::class.java))
            3 -> {
                val viewModel = activity.getHomeViewModel()
                // Only the first favourite category is used.
                val index = viewModel.categories.value.indexOfFirst { it.favorite }
                // With no favourite category, or no player, the click does nothing.
                if (index < 0 || player == null) return
                val favorites = viewModel.categories.value[index]
                // Keeps the channels whose category ids contain the favourites' id as a Long.
                val list = viewModel.channels.value.filter { it.getCategories().contains(favorites.id.toLong()) }
                activity.showChannels(favorites.name, list)
                activity.showChannelCategory(favorites, index, list, player)
                activity.openDrawerAndScrollTop()
            }
        }
    }
}
