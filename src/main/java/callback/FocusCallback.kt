/*
 * Single-method callback; ChannelFocusListener calls it with the position it was built for.
 */
package callback

/** Told which row of a list took focus. */
interface FocusCallback {
    fun onItemFocused(position: Int)
}
