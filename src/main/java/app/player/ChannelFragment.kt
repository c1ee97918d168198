/*
 * Builds its whole view in code as a single centred TextView with the no-channel message, so it
 * needs no layout resource and keeps no state.
 */
package app.player

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.R

/** Shown in place of the player when no channel is available. */
class ChannelFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            setText(R.string.no_channel)
            gravity = Gravity.CENTER
        }
}
