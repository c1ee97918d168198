/*
 * BACK dismisses the activity's dialog and is consumed, on press and release alike; every other
 * key returns false and keeps its default handling.
 */
package app.vod

import android.content.DialogInterface
import android.view.KeyEvent
import br.cdn.tv.br.stbnative.presentation.DetailActivity

/** Keys on the purchase dialog: BACK closes it. */
class DialogKeyListener(private val activity: DetailActivity) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        activity.dialog.dismiss()
        return true
    }
}
