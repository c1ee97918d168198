/*
 * Handles OK on the playback screen: the when matches the pressed view against the activity's own
 * controls, and any other view is treated as a track-menu entry, routed by its tag to the audio or
 * subtitle handler. Opening the option menu shows the overlay, pauses the player and puts focus
 * inside the menu.
 */
package app.playback

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

/** OK on the player's buttons and on the track-menu entries. */
class KeyEventsHandler(private val activity: PlaybackActivity) : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only the press of OK or Enter is handled; key-up and every other key return false, so
        // the view's default handling still runs.
        if (event.action != KeyEvent.ACTION_DOWN ||
            (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)) return false
        with(activity) {
            when (v) {
                // Toggles between playing and paused.
                playPause -> player.playWhenReady = !player.playWhenReady
                optionButton -> {
                    // The inverse of closing it in onKeyUp: the menu pauses the player.
                    menuArea.visibility = View.VISIBLE
                    menuBg.setBackgroundColor(Color.parseColor("#99000000"))
                    menuBg.visibility = View.VISIBLE
                    menuOpen = true
                    // The controls stay while the menu is open: their hide would take the focus.
                    hideHandler.removeCallbacksAndMessages(null)
                    player.playWhenReady = false
                    (audioList.getChildAt(0) ?: disableSubtitlesButton).requestFocus()
                }
                disableSubtitlesButton -> {
                    trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(2, true))
                    setSelectedElement(disableSubtitlesButton)
                }
                btnRetry -> player.prepare()
                returnBtn, btnReturnInformation -> finish()
                else -> if (v.tag == "audio") handleAudioButton(v) else handleSubtitleButton(v)
            }
        }
        // Every OK press that reaches the when is consumed.
        return true
    }
}
