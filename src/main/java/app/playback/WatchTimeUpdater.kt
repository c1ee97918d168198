/*
 * Sends the given playback position for the current video through a new VodService built from the
 * activity's config, preferences and application context, and skips it when no video name is set.
 */
package app.playback

import br.cdn.tv.br.stbnative.data.repository.VodService
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity

class WatchTimeUpdater(
    private val activity: PlaybackActivity,
    private val position  : Long
) {

    suspend operator fun invoke() {
        if (activity.currentVodName.isNotEmpty()) {
            VodService(
                activity.config,
                activity.pref,
                activity.applicationContext
            ).updateTime(activity.currentVodName, position.toInt())
        }
    }

}
