/*
 * Built for one bound row with that row's position; when the row gains focus it forwards that
 * position to the adapter's focusListener.
 */
package channel.ui

import android.view.View

/** Channel row focus: shows the row selected and reports its position to the adapter's callback. */
class ChannelFocusListener(
    private val adapter: ChannelAdapter,
    private val position: Int,
    private val holder: ChannelViewHolder,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        holder.itemView.isSelected = hasFocus
        // The position is fixed at construction, so the listener has to be recreated whenever the
        // row is rebound.
        if (hasFocus) adapter.focusListener.onItemFocused(position)
    }
}
