/*
 * Fetches the series metadata for the current video and publishes the episode that should follow
 * it into the view model's flows and fields. On success it scans every season for an episode whose
 * name equals currentVod, records that season and emits the entry keyed one higher in the same
 * season. If that season has no such key, it sets lastEpisodeOfSeason and rolls over to the first
 * entry of the season keyed one higher. When no such season exists it emits seriesEnded and marks
 * no next episode as available. Errors and loading results are only logged.
 */
package app.playback

import android.util.Log
import br.cdn.tv.br.stbnative.utils.Resource

class NextEpisodeFetcher(
    private val viewModel : PlaybackViewModel,
    private val category  : String,
    private val currentVod: String,
    private val token     : String
) {

    suspend operator fun invoke() {
        // getMetadata suspends, so invoke must be called from a coroutine.
        when (val result = viewModel.vodRepository.getMetadata(category, currentVod, token)) {

            is Resource.Error   -> Log.d("VOD", result.message!!)
            is Resource.Loading -> Log.d("VOD", "Loading")
            is Resource.Success -> {
                val info        = result.data!!
                val seasons = info.seasons
                val nextEpAvailableFlow = viewModel.nextEpisodeAvailable
                val nextEpFlow    = viewModel.nextEpisode

                // A null or empty season map emits false and returns before currentSeason or
                // lastEpisodeOfSeason are touched.
                if (seasons.isNullOrEmpty()) {
                    nextEpAvailableFlow.tryEmit(false)
                    return
                }

                /* loop para localizar o vídeo atual e capturar o próximo */
                for ((seasonIdx, season) in seasons) {
                    for ((epIdx, episode) in season) {

                        // Episodes with a null name never match.
                        if (episode.name?.let { it == currentVod } == true) {
                            viewModel.currentSeason = seasonIdx

                            // Keys are parsed as integers, so a non-numeric key throws. For
                            // example, the current episode at key "3" makes the search look for
                            // key "4" in the same season, whatever order the entries are in.
                            val nextIdx      = epIdx.toInt() + 1
                            val nextEpisode  = season.entries
                                .firstOrNull { it.key.toInt() == nextIdx }?.value

                            if (nextEpisode != null) {
                                // The Portuguese episode title wins, and the episode number is the
                                // fallback. If both are null, the stored label becomes the text
                                // "null".
                                val label: Any? =
                                    nextEpisode.metadata?.portugueseTitleEpisode
                                        ?: nextEpisode.metadata?.episodeNumber

                                Log.d("VOD", "Next Episode: $label")
                                viewModel.nextEpisodeLabel = "$label"

                                nextEpFlow.tryEmit(nextEpisode)
                                nextEpAvailableFlow.tryEmit(true)

                            } else {
                                viewModel.lastEpisodeOfSeason = true
                            }
                        }
                    }
                }

                /* fallback se não encontrou próximo */
                if (!viewModel.lastEpisodeOfSeason && nextEpFlow.value == null) {
                    // This runs when nothing matched and no season end was flagged. It reads the
                    // flow's current value, so an episode emitted by an earlier call also
                    // suppresses this false.
                    nextEpAvailableFlow.tryEmit(false)
                }

                /* lógica para último episódio da temporada */
                if (viewModel.lastEpisodeOfSeason) {
                    // The flag is cleared before the rollover. It is set again only if the next
                    // season has no first entry.
                    viewModel.lastEpisodeOfSeason = false

                    for ((seasonIdx, season) in seasons) {
                        // The next season is found by string key. For example, currentSeason "2"
                        // looks for key "3". The lookup does not depend on the loop variable, so
                        // when it fails, seriesEnded and false are emitted on every pass.
                        val nextSeason = seasons
                            .iterator()
                            .asSequence()
                            .find { it.key == (viewModel.currentSeason.toInt() + 1).toString() }

                        if (nextSeason == null) {
                            viewModel.seriesEnded.tryEmit(true)
                            nextEpAvailableFlow.tryEmit(false)

                        } else if (seasonIdx.toInt() == viewModel.currentSeason.toInt() + 1) {

                            val nextEntry = if (seasonIdx == (viewModel.currentSeason.toInt() + 1).toString())
                                // The entry taken is the first in the season map's iteration
                                // order, not the lowest numeric key.
                                season.entries.firstOrNull()
                            else null

                            if (nextEntry != null) {
                                // Publishes the next season's first entry, for example key "1".
                                val afterIdx  = nextEntry.key.toInt()
                                val nextEp    = season.entries
                                    .firstOrNull { e -> e.key.toInt() == afterIdx }?.value

                                if (nextEp != null) {
                                    val label = nextEp.metadata?.portugueseTitleEpisode
                                        ?: nextEp.metadata?.episodeNumber
                                    Log.d("VOD", "Next Episode: $label")
                                    viewModel.nextEpisodeLabel = "$label"

                                    nextEpFlow.tryEmit(nextEp)
                                    nextEpAvailableFlow.tryEmit(true)

                                } else {
                                    viewModel.lastEpisodeOfSeason = true
                                }
                                // Stops the season loop once the next season's first entry has
                                // been handled.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

}
