/*
 * Holds the sleep countdown's UI state as flows and owns at most one timer: start() replaces any
 * running timer and shows the countdown, cancel() stops it and hides it, and clearing the
 * ViewModel cancels it too.
 */
package app.countdown

import androidx.lifecycle.ViewModel
import app.playback.PlaybackCountDownTimer
import kotlinx.coroutines.flow.MutableStateFlow

/** Sleep mode: PlaybackCountDownTimer counts down [_countdownText] and then asks to close the app. */
class CountdownViewModel : ViewModel() {
    val _countdownText = MutableStateFlow("")
    val _showCountdown = MutableStateFlow(false)
    val _closeApplication = MutableStateFlow(false)
    private var timer: PlaybackCountDownTimer? = null

    fun start() {
        // Cancelling first keeps a repeated start() from leaving two timers running.
        timer?.cancel()
        _showCountdown.value = true
        timer = PlaybackCountDownTimer(this).also { it.start() }
    }

    fun cancel() {
        timer?.cancel()
        _showCountdown.value = false
    }

    override fun onCleared() = cancel()
}
