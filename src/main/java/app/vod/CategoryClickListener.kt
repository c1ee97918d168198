/*
 * Stores each focused row position on the activity, overwriting the previous one; it changes no
 * view itself.
 */
package app.vod

import br.cdn.tv.br.stbnative.presentation.MainActivity
import callback.FocusCallback

/** Focus callback of the drawer's channel rows: remembers the focused row for focusChannelList(). */
class CategoryClickListener(val activity: MainActivity, val kind: Int) : FocusCallback {
    override fun onItemFocused(position: Int) {
        activity.pendingPosition = position
    }
}
