/*
 * Loads a Properties source anew on every get and returns one value, so edits to the file are seen
 * at once without a restart.
 */
package br.cdn.tv.br.stbnative.utils

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import java.io.File
import java.util.Properties

/**
 * Reads configuration.properties: the copy in filesDir (written on logout, or by a run that points
 * the app at another server) wins over the bundled asset.
 */
class Config(private val context: Context, private val pref: SharedPreferences) {

    fun get(key: PropertiesEnum): String? {
        val properties = Properties()
        val file = File(context.filesDir, FILE_NAME)
        // The whole source is chosen per call: once a filesDir copy exists, a key present only in
        // the bundled asset is no longer found.
        if (file.exists()) file.inputStream().use { properties.load(it) }
        else context.assets.open(FILE_NAME).use { properties.load(it) }
        // Null when the chosen source lacks the key.
        return properties.getProperty(key.key)
    }

    /**
     * Names shared with other code: the configuration file name and several string keys.
     */
    companion object {
        const val FILE_NAME = "configuration.properties"
        const val NIGHT_MODE = "nightMode"
        const val ICON_URL_NIGHT = "iconUrlNight"
        const val BG_URL_NIGHT = "bgUrlNight"
    }
}
