/*
 * Gives VodRepository its server address. A new Config is built on every call, and a missing value
 * becomes an empty string, which makes ApiClient's request fail with code -1.
 */
package br.cdn.tv.br.stbnative.data.di.manager

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The server base URL that configuration.properties holds at the time of the call. */
@Singleton
class BaseUrlManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pref: SharedPreferences
) {
    fun getBaseUrl(): String = Config(context, pref).get(PropertiesEnum.BASE_URL) ?: ""
}
