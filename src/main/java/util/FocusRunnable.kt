/*
 * Runnable posted to focus a drawer list later. target is cast according to kind, so kind 22 must
 * come with a CategoryAdapter and kind 23 with a ChannelAdapter. A null fragment skips the focus,
 * and any other kind does nothing.
 */
package util

import channel.ui.CategoryAdapter
import channel.ui.ChannelAdapter

/** Deferred focus for the drawer lists: kind 22 focuses the category list, 23 the channel grid. */
class FocusRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            22 -> (target as CategoryAdapter).fragment?.let { it.mainActivity.binding.categoryList.requestFocus() }
            23 -> (target as ChannelAdapter).fragment?.let { it.mainActivity.focusChannelList() }
        }
    }
}
