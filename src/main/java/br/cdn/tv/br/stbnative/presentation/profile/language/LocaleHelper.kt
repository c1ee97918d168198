/*
 * Sets the JVM default locale and rewrites the application resources' configuration, so later
 * resource lookups through the application context return strings in that language.
 */
package br.cdn.tv.br.stbnative.presentation.profile.language

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Switches the app's resources to a language. */
object LocaleHelper {

    @Suppress("DEPRECATION")
    fun applyLocale(context: Context, languageCode: String) {
        // A bare language code such as "en" gives a locale with no country.
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val resources = context.applicationContext.resources
        // A copy, so the live configuration object is not edited in place before
        // updateConfiguration applies it.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
