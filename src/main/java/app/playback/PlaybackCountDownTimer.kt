/*
 * Drives three countdowns through one CountDownTimer subclass. The public constructor used fixes a
 * private mode and a target: a 10-second intro for the playback activity ticking every 100 ms, a
 * channel-entry delay of any length for the player fragment, and a two-minute sleep countdown for
 * the countdown view model ticking every second. onTick and onFinish switch on mode and cast
 * target to the matching type. Only the constructor pairing keeps those casts valid.
 */
package app.playback

import android.os.CountDownTimer
import android.view.View
import app.countdown.CountdownViewModel
import app.player.PlayerFragment
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import java.util.concurrent.TimeUnit

class PlaybackCountDownTimer private constructor(
    private val mode: Int,
    private val target: Any,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    constructor(activity: PlaybackActivity) :
            this(INTRO, activity, 10_000, 100)

    constructor(fragment: PlayerFragment, ms: Long) :
            this(CHANNEL, fragment, ms, 100)

    constructor(viewModel: CountdownViewModel) :
            this(SLEEP, viewModel, 120_000, 1_000)

    override fun onTick(millisUntilFinished: Long) {
        when (mode) {

            INTRO -> {
                // Elapsed time drives the ring. For example, 7,500 ms left gives 2,500 ms elapsed,
                // which sets progress to 25.
                val elapsed = 10_000 - millisUntilFinished
                val progress = (elapsed / 10_000.0 * 100).toInt()
                (target as PlaybackActivity).circularProgressIndicator.setProgress(progress)
            }

            // Channel mode ignores ticks, and only the finish triggers channel entry.
            CHANNEL -> {}

            SLEEP -> {
                // toSeconds truncates, so 59,999 ms shows "59". Negative values are clamped to
                // "00".
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                val label =
                    if (seconds < 0) "%02d".format(0)
                    else "%02d".format(seconds)

                (target as CountdownViewModel)._countdownText.value = label
            }
        }
    }

    override fun onFinish() {
        when (mode) {

            INTRO -> {
                val act = target as PlaybackActivity
                // The ring is forced to full because the last tick can stop short of 100.
                act.circularProgressIndicator.setProgress(100)
                act.cardCountdown.visibility = View.GONE
                // The countdown card is hidden before the next episode is started and its info is
                // refreshed.
                act.playNextEpisode()
                act.updateEpisodeInfo()
            }

            CHANNEL -> (target as PlayerFragment).handleChannelEntry()

            SLEEP -> with(target as CountdownViewModel) {
                // Ending the sleep countdown requests the app to close and clears the countdown
                // display.
                _closeApplication.value = true
                _showCountdown.value   = false
                _countdownText.value = ""
            }
        }
    }

    private companion object {
        const val INTRO   = 0
        const val CHANNEL = 1
        const val SLEEP   = 2
    }
}
