/*
 * Builds an alert dialog with a question and two buttons, and the positive button reports to the
 * listener given in the constructor. AlertDialog closes itself after either button, so confirming
 * needs no explicit dismiss.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import br.cdn.tv.br.stbnative.R

/** Asks to confirm the logout; confirm calls [listener], cancel just closes. */
class ConfirmDialog(private val listener: ConfirmListener) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.profile_logout_question)
            .setPositiveButton(R.string.profile_confirm) { _, _ -> listener.onConfirm() }
            .setNegativeButton(R.string.profile_cancel) { _, _ -> dismiss() }
            .create()
}
