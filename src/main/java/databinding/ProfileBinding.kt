/*
 * Binds the profile layout's user name text and logout control. Like the other bindings, inflate
 * adds the view to parent itself only when attach is true, so parent must then be non-null.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import br.cdn.tv.br.stbnative.R

/** View binding of layout profile. */
class ProfileBinding private constructor(val root: LinearLayout, val userNameText: TextView, val logoutButton: View) {
    companion object {
        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ProfileBinding =
            bind(inflater.inflate(R.layout.profile, parent, false).also { if (attach) parent!!.addView(it) })
        @JvmStatic fun bind(view: View) =
            ProfileBinding(view as LinearLayout, view.findViewById(R.id.userNameText), view.findViewById(R.id.logoutButton))
    }
}
