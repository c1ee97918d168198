/*
 * Gaining focus makes the view fully opaque and losing it dims it to 70 percent alpha; nothing
 * else changes.
 */
package app.playback

import android.view.View
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

/** Highlights the countdown card while it has focus. */
class FocusChangeListener(private val activity: PlaybackActivity, private val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        v.alpha = if (hasFocus) 1f else 0.7f
    }
}
