/*
 * One-method callback that ConfirmDialog calls when its positive button is pressed.
 */
package dialog

/** Receives the user's confirmation from [ConfirmDialog]. */
interface ConfirmListener {
    fun onConfirm()
}
