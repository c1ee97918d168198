/*
 * Keeps owner.qualityLabel in step with the format of each downstream load, ignoring non-video
 * tracks unless the channel is audio-only.
 */
package app.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaLoadData
import br.cdn.tv.br.stbnative.utils.QualityResolver

/**
 * AnalyticsListener que mantém a label de qualidade do canal corrente.
 */
class TrackQualityListener(
    private val isAonly: Boolean,
    private val owner: PlayerFragment,
) : AnalyticsListener {
    override fun onDownstreamFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData,
    ) {
        val trackFormat: Format? = mediaLoadData.trackFormat
        // A load counts as video by its track type, a video MIME type, or any positive width or
        // height.
        val isVideoTrack = mediaLoadData.trackType == C.TRACK_TYPE_VIDEO ||
            trackFormat?.sampleMimeType?.startsWith("video/") == true ||
            (trackFormat?.height ?: -1) > 0 || (trackFormat?.width ?: -1) > 0

        // For audio-only channels, every load that carries a track format updates the label.
        if (isAonly || isVideoTrack) {
            trackFormat?.let { owner.qualityLabel = QualityResolver.formatLabel(it, isAonly) }
        }
    }
}
