/*
 * Removes stored session and channel keys from the injected SharedPreferences. The two methods are
 * independent, and each writes its own edit.
 */
package br.cdn.tv.br.stbnative.presentation.profile

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** Wipes what the app keeps about the signed-in account on logout. */
@HiltViewModel
class ProfileViewModel @Inject constructor(private val pref: SharedPreferences) : ViewModel() {

    /** Removes the session keys that login stored. */
    fun clearSession() {
        val editor = pref.edit()
        // All removals go into one editor and are written by a single asynchronous apply; keys
        // that are absent are simply skipped.
        listOf("rtoken", "token", "userData", "email", "userName", "baseUrl").forEach { editor.remove(it) }
        editor.apply()
    }

    /** Clears the channel state stored locally (the app keeps no database). */
    fun clearDB() {
        pref.edit().remove("idLastChannel").remove("categoryName").apply()
    }
}
