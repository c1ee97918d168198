/*
 * Dims or lights the menu button's icon as a view's focus changes, and mirrors focus in the view's
 * selected state.
 */
package app.vod

import android.graphics.drawable.Drawable
import android.view.View
import br.cdn.tv.br.stbnative.presentation.MainActivity
import databinding.MainBinding

/** Menu button focus: the icon lights up (full alpha) while focused and dims otherwise. */
class IconFocusListener(
    val activity: MainActivity,
    val lightEffect: Drawable?,
    val binding: MainBinding
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // With a null drawable the alpha step is skipped and the button's image is cleared.
        lightEffect?.alpha = if (hasFocus) 255 else 128
        binding.menuButton.setImageDrawable(lightEffect)
        v.isSelected = hasFocus
    }
}
