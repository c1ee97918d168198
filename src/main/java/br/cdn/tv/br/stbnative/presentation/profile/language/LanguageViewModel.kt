/*
 * Posts a chosen language code to the server on the IO dispatcher and reports progress through
 * onState, which stays null until the first request. The code is written to SharedPreferences only
 * after the server answers ok, so a failed call leaves the stored language as it was.
 */
package br.cdn.tv.br.stbnative.presentation.profile.language

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Stores the user's default language on the server and locally. */
@HiltViewModel
class LanguageViewModel @Inject constructor() : ViewModel() {

    /**
     * Private and mutable; callers see only the read-only onState view of it.
     */
    private val state = MutableStateFlow<ViewState?>(null)
    val onState: StateFlow<ViewState?> = state

    /** Emits Loading, then Success once the server took [code] (and it is stored), or Fail. */
    fun selectLanguage(code: String, pref: SharedPreferences, context: Context) {
        state.value = ViewState.Loading
        // Runs on the IO dispatcher, so the blocking network call stays off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // Config is read again on every call, so a changed configuration file takes effect on
            // the next selection.
            val api = ApiClient(Config(context, pref).get(PropertiesEnum.BASE_URL) ?: "")
            val ok = api.post("/api/language", mapOf("language" to code), pref.getString("token", null)).ok
            if (ok) pref.edit().putString(LanguageFragment.SELECTED_LANGUAGE, code).apply()
            // A StateFlow value may be set from any thread, and collectors see Success only after
            // the preference edit was queued.
            state.value = if (ok) ViewState.Success else ViewState.Fail
        }
    }
}
