/*
 * Exposes a channel row's title and logo views from its ChannelItemBinding so that ChannelAdapter
 * can fill them on each bind.
 */
package channel.ui

import callback.FocusCallback
import databinding.ChannelItemBinding
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView

class ChannelViewHolder(binding: ChannelItemBinding, onItemFocused: FocusCallback) :
    RecyclerView.ViewHolder(binding.root) {
    val titleView: TextView = binding.title
    val logoView: ShapeableImageView = binding.logo
}
