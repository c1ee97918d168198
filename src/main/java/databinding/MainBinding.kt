/*
 * Binds activity_main, whose root is a DrawerLayout, to the top bar, the drawer lists, the player
 * container and the channel grid. root and drawerLayout both refer to the same view, so either
 * name reaches the drawer.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.R
import com.google.android.material.navigation.NavigationView

/** View binding of layout activity_main. */
class MainBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val navView: NavigationView,
    val groupSearch: FrameLayout,
    val branding: ImageView,
    val channelsButton: TextView,
    val vodButton: TextView,
    val favoritesButton: TextView,
    val menuButton: ImageButton,
    val toolbarTitle: TextView,
    val logoMain: ImageView,
    val logoFooter: ImageView,
    val playerContainer: FrameLayout,
    val categoryContainer: FrameLayout,
    val categoryList: VerticalGridView,
    val childMenu: FrameLayout,
    val channelGrid: RecyclerView
) {
    companion object {
        /**
         * With a null parent, inflate returns the layout's own root view unattached, and bind then
         * casts that view to DrawerLayout.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MainBinding = bind(inflater.inflate(R.layout.activity_main, null, false))

        /**
         * Views are passed by position in constructor order, so a new field needs its lookup
         * inserted at the same index.
         */
        @JvmStatic
        fun bind(view: View) = MainBinding(
            view as DrawerLayout, view, view.findViewById(R.id.navView), view.findViewById(R.id.groupSearch),
            view.findViewById(R.id.branding), view.findViewById(R.id.channelsButton), view.findViewById(R.id.vodButton),
            view.findViewById(R.id.favoritesButton), view.findViewById(R.id.menuButton), view.findViewById(R.id.toolbarTitle),
            view.findViewById(R.id.logoMain), view.findViewById(R.id.logoFooter), view.findViewById(R.id.playerContainer),
            view.findViewById(R.id.categoryContainer), view.findViewById(R.id.categoryList), view.findViewById(R.id.childMenu),
            view.findViewById(R.id.channelGrid)
        )
    }
}
