/*
 * Mirrors focus into the view's selected state, so losing focus clears the selection again.
 */
package br.cdn.tv.br.stbnative.presentation.profile.restrictAccess

import android.view.View

/** Row focus: the focused row is shown selected (kind 2: category rows of the drawer). */
class ItemFocusListener(kind: Int, adapter: Any, holder: Any) :
    View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        v.isSelected = hasFocus
    }
}
