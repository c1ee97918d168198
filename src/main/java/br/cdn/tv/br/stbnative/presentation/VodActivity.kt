/*
 * Hosts the VOD catalogue page and lets it change the window background.
 */
package br.cdn.tv.br.stbnative.presentation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.vod.VodPageFragment
import br.cdn.tv.br.stbnative.R
import dagger.hilt.android.AndroidEntryPoint

/** The VOD catalogue screen: hosts VodPageFragment. */
@AndroidEntryPoint(AppCompatActivity::class)
class VodActivity : Hilt_VodActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_vod)
        // On recreation the fragment manager restores the page itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.vod_page, VodPageFragment()).commit()
        }
    }

    /** Sets the window background of a page type; "vod" is the catalogue's. */
    fun setBackground(type: String) {
        // Any other type leaves the background as it is.
        if (type == "vod") window.setBackgroundDrawableResource(R.drawable.vod_bg_day)
    }
}
