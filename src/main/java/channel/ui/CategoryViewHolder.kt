/*
 * Wraps a channel_item binding, so category rows reuse the channel row layout and expose its title
 * and logo views.
 */
package channel.ui

import androidx.recyclerview.widget.RecyclerView
import databinding.ChannelItemBinding

/** Category row: same layout as a channel row. */
class CategoryViewHolder(binding: ChannelItemBinding) : RecyclerView.ViewHolder(binding.root) {
    val titleView = binding.title
    val logoView = binding.logo
}
