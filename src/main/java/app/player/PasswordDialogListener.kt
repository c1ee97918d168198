/*
 * Clicks do nothing here; an AlertDialog button with this listener still dismisses the dialog.
 */
package app.player

import android.content.DialogInterface

/** Placeholder for the PIN dialog's button; ChannelLoader replaces it after show(). */
class PasswordDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
