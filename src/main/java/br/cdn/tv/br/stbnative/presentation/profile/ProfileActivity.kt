/*
 * Sets up a screen whose side tabs each swap a fresh fragment into profileContainer, starting on
 * the profile screen. Every tab click builds a new instance through its constructor reference and
 * replaces whatever is shown.
 */
package br.cdn.tv.br.stbnative.presentation.profile

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.profile.about.AboutFragment
import br.cdn.tv.br.stbnative.presentation.profile.language.LanguageFragment
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint

/** Hosts the profile, about and language screens, switched by the tabs of the side column. */
@AndroidEntryPoint(AppCompatActivity::class)
class ProfileActivity : Hilt_ProfileActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_profile)
        // Each pair maps a tab view id to a constructor reference, so screen() creates a new
        // fragment on every click instead of reusing one.
        mapOf(R.id.profileTab to ::ProfileFragment, R.id.aboutTab to ::AboutFragment, R.id.languageTab to ::LanguageFragment)
            .forEach { (tab, screen) -> findViewById<View>(tab).setOnClickListener { show(screen()) } }
        // Only on a first start: after recreation the fragment manager restores the shown fragment
        // by itself, and showing another here would replace it.
        if (savedInstanceState == null) show(ProfileFragment())
    }

    /**
     * Not added to the back stack, so BACK leaves the activity instead of returning to the
     * previous tab.
     */
    private fun show(fragment: Fragment) =
        supportFragmentManager.beginTransaction().replace(R.id.profileContainer, fragment).commit()

    /** Shows [text] in a snackbar over the screen. */
    fun showSnackBar(text: String) =
        Snackbar.make(findViewById(R.id.profileContainer), text, Snackbar.LENGTH_LONG).show()
}
