package app.stream

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import br.cdn.tv.br.stbnative.data.repository.ChannelService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Stream side of the live player: fetches the DRM license URL. */
@HiltViewModel
class ChannelStreamViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pref: SharedPreferences,
) : ViewModel() {

    /** Fetches the license URL for [token], stores it as "DRM_LICENSE" and returns it (null when refused). */
    fun getLicense(token: String): String? = ChannelService(context, pref).storeLicense(token)
}
