/*
 * Hand-written binding: it casts the root to LinearLayout and looks up three text views by id.
 * bind throws ClassCastException if the root is of another type.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import br.cdn.tv.br.stbnative.R

/** View binding of layout about_fragment. */
class AboutFragmentBinding private constructor(
    val root: LinearLayout, val tvTitle: TextView, val tvDeviceInfo: TextView, val tvAndroidVersion: TextView
) {
    companion object {
        @JvmStatic fun bind(view: View) = AboutFragmentBinding(
            view as LinearLayout, view.findViewById(R.id.tvTitle), view.findViewById(R.id.tvDeviceInfo),
            view.findViewById(R.id.tvAndroidVersion)
        )
    }
}
