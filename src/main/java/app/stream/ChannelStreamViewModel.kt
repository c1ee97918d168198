package app.stream

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.cdn.tv.br.stbnative.data.repository.ChannelService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Stream side of the live player: fetches the DRM license URL. */
@HiltViewModel
class ChannelStreamViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pref: SharedPreferences,
) : ViewModel() {

    /** Fetches the license URL for [token] and stores it as "DRM_LICENSE" for the next channel. */
    fun getLicense(token: String) {
        viewModelScope.launch(Dispatchers.IO) {
            ChannelService(context, pref).storeLicense(token)
        }
    }
}
