/*
 * Checks the PIN typed into input against the fragment's stored PIN and drives the fragment's
 * player and dialogs from the result.
 */
package app.util

import android.view.View
import android.widget.TextView
import app.dialog.ConfirmDialog
import app.player.ChannelTimer
import app.player.PlayerFragment

/**
 * Dialog button click; kind 4 is the parental PIN: the right PIN resumes the stopped channel, a
 * wrong one shows the ConfirmDialog countdown, after which the channel asks again.
 */
class ButtonClickListener(kind: Int, private val input: TextView, private val owner: PlayerFragment) :
    View.OnClickListener {

    override fun onClick(v: View) {
        // The PIN dialog closes before the check, whatever its result.
        owner.pinDialog?.dismiss()
        if (input.text.toString() == owner.userPin) {
            owner.exoPlayer.prepare()
        } else {
            // Marks the failed entry before the countdown dialog opens.
            owner.pinPending = true
            owner.confirmDialog = ConfirmDialog(owner.requireContext()).also {
                it.show()
                ChannelTimer(owner, it).start()
            }
        }
    }
}
