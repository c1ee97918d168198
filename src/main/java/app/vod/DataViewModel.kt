/*
 * A single flag at activity scope; PlayerFragment clears it as soon as it sees true, so each raise
 * is handled once.
 */
package app.vod

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow

/** Set by MainActivity.triggerRefresh() when new data arrived while a load or polling ran. */
@HiltViewModel
class DataViewModel @Inject constructor() : ViewModel() {
    val pendingData = MutableStateFlow(false)
}
