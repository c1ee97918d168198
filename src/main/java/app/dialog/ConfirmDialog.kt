/*
 * A plain AlertDialog whose title and starting message are set once, at construction; later
 * message changes come from outside.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import br.cdn.tv.br.stbnative.R

/** Wrong-PIN notice; ChannelTimer MODE_PIN updates its countdown message. */
class ConfirmDialog(context: Context) : AlertDialog(context) {
    init {
        setTitle(R.string.pin_password)
        setMessage(context.getString(R.string.type_in_confirmation_pin, 10))
    }
}
