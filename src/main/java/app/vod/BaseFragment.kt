/*
 * Subclasses get the SharedPreferences that Hilt injects on attach; getPref() throws before
 * injection, because prefs is lateinit.
 */
package app.vod

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Base of the VOD pages: gives them the injected preferences. */
@AndroidEntryPoint(Fragment::class)
open class BaseFragment : Hilt_BaseFragment() {
    @Inject lateinit var prefs: SharedPreferences

    fun getPref(): SharedPreferences = prefs
}
