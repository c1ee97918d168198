/*
 * Inflates or binds channel_item and exposes the root, title and logo. inflate always inflates
 * without attaching and then adds the view to parent itself when attach is true, so parent must be
 * non-null in that case.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import br.cdn.tv.br.stbnative.R
import com.google.android.material.imageview.ShapeableImageView

/** Binding of layout channel_item (category and channel rows of the drawer). */
class ChannelItemBinding private constructor(
    val root: ConstraintLayout,
    val title: TextView,
    val logo: ShapeableImageView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean = false): ChannelItemBinding =
            bind(inflater.inflate(R.layout.channel_item, parent, false).also { if (attach) parent!!.addView(it) })

        @JvmStatic
        fun bind(view: View) = ChannelItemBinding(view as ConstraintLayout, view.findViewById(R.id.title), view.findViewById(R.id.logo))
    }
}
