/*
 * Maps a track format to a badge by thresholds checked from the top: a track 1080 high fails 2160
 * and gets FHD, while 719 falls through to SD. The audio-only flag wins over any height.
 */
package br.cdn.tv.br.stbnative.utils

import androidx.media3.common.Format

/** Quality badge of the playing track: AUDIO for audio-only channels, else SD/HD/FHD/4K by height. */
object QualityResolver {
    fun formatLabel(format: Format, isAonly: Boolean): String = when {
        isAonly -> "AUDIO"
        format.height >= 2160 -> "4K"
        format.height >= 1080 -> "FHD"
        format.height >= 720 -> "HD"
        else -> "SD"
    }
}
