/*
 * Only a successful load is handled: it replaces the PlayerView's default artwork, and failures
 * change nothing here.
 */
package app.player

import android.graphics.drawable.Drawable
import coil.target.Target

/** Kind 2: the loaded poster becomes the player's artwork (audio-only channels). */
class ArtworkLoadListener(private val owner: PlayerFragment, kind: Int) : Target {
    override fun onSuccess(result: Drawable) {
        owner.exoView.defaultArtwork = result
    }
}
