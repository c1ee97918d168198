package playback

/** The next-episode countdown: the timer PlaybackCountDownTimer.start() returns. */
typealias HideCountdownTimer = android.os.CountDownTimer
