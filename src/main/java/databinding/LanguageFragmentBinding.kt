/*
 * Binds language_fragment: a progress bar plus, for each of three languages, a clickable layout
 * and a check image. The root must be a ConstraintLayout, or the cast in bind fails.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import br.cdn.tv.br.stbnative.R

/** View binding of layout language_fragment. */
class LanguageFragmentBinding private constructor(
    val root: ConstraintLayout, val progressBar: ProgressBar,
    val ivCheckBr: ImageView, val ivCheckEng: ImageView, val ivCheckEsp: ImageView,
    val layoutBr: View, val layoutEng: View, val layoutEsp: View
) {
    companion object {
        @JvmStatic fun bind(view: View) = LanguageFragmentBinding(
            view as ConstraintLayout, view.findViewById(R.id.progressBar),
            view.findViewById(R.id.ivCheckBr), view.findViewById(R.id.ivCheckEng), view.findViewById(R.id.ivCheckEsp),
            view.findViewById(R.id.layoutBr), view.findViewById(R.id.layoutEng), view.findViewById(R.id.layoutEsp)
        )
    }
}
