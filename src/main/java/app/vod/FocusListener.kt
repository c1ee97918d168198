/*
 * One listener type serves every top-bar control, and kind picks the extra behaviour; only kind 0
 * goes beyond marking the selection.
 */
package app.vod

import android.view.View
import br.cdn.tv.br.stbnative.presentation.MainActivity
import search.SearchFragment

/**
 * Top bar focus: marks the focused control (0 search, 1 menu, 2 branding, 3 channels, 4 VOD,
 * 5 favourites). The search group gets its SearchFragment the first time it is focused and hands
 * focus on to its field.
 */
class FocusListener(val activity: MainActivity, val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Selection mirrors focus for every kind.
        v.isSelected = hasFocus
        val fragments = activity.supportFragmentManager
        // Only gaining focus is acted on; losing it just clears the selection.
        if (kind == 0 && hasFocus) {
            // Focus goes on into the search field; a new SearchFragment focuses it when its view is made.
            val search = fragments.findFragmentById(v.id) as SearchFragment?
            if (search == null) fragments.beginTransaction().add(v.id, SearchFragment()).commit()
            else search.searchInput.requestFocus()
        }
    }
}
