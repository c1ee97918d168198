/*
 * Starts a channel on the fragment's player. After the lifecycle checks, it adapts the view to
 * audio-only or video content, builds a tokenized stream URI, and resolves a Widevine license and
 * request headers. It then wraps the URI in an HLS or DASH media source. Once playback starts, it
 * attaches a quality listener and applies the parental rating rules, which may stop the stream and
 * ask for a PIN. Last, it stores the channel id as the last one played.
 */
package app.player

import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.ui.PlayerView
import app.util.ButtonClickListener
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.utils.loadDrawableFromUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Se o escopo ainda estiver ativo e a activity em RESUMED, prepara o player com
 * a mídia do canal, aplica o controle parental e guarda o último canal tocado.
 */
internal fun CoroutineScope.ChannelLoader(
    owner: PlayerFragment,
    success: ResourceSuccessError,
    channelCopy: ChannelDTO,
    clearPlayer: Boolean,
) {
    // Both checks return silently for a cancelled scope or a paused activity, so nothing below
    // runs, not even saving the last channel.
    if (!isActive) return
    if (!owner.mainActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    owner.setupPlayer()
    // The nullable cast only delays the failure: if data or its aonly flag is null, the !! check
    // below throws a NullPointerException.
    val channelData = success.data as ChannelData?
    val isAudioOnly: Boolean? = channelData?.aonly
    // A new five-second OSD timer, ticking every 100 ms, replaces the previous one; it is not
    // started here.
    owner.infoTimer = ChannelTimer(owner, null, 5_000L, ChannelTimer.MODE_OSD)
    owner.exoView.useArtwork = false

    if (isAudioOnly!!) {
        owner.exoView.setPadding(0, 0, 0, 0)
        owner.exoView.artworkDisplayMode = PlayerView.ARTWORK_DISPLAY_MODE_FILL
        val posterUrl = "${owner.logoBaseUrl}${channelCopy.poster}"
        loadDrawableFromUrl(owner.requireContext(), posterUrl, ArtworkLoadListener(owner, 2))
    } else {
        owner.exoView.setPadding(0, 0, 0, 0)
        owner.exoView.setBackgroundColor(Color.TRANSPARENT)
    }

    owner.autoResume = clearPlayer
    var mediaUrl = (success.data as ChannelData).hls
    val dashUrl = (success.data as ChannelData).dash
    // HLS is preferred, and DASH is used only when there is no HLS path; if both are null the !!
    // below throws.
    if (mediaUrl == null) mediaUrl = dashUrl

    val token = owner.token!!
    // For example, base "B/", path "p?c=1" and token "k" give "B/p?c=1&t=k".
    val uri = Uri.parse("${owner.logoBaseUrl}${mediaUrl!!}&t=$token")

    val drmLicense = owner.pref.getString("DRM_LICENSE", "")
    // A stored DRM_LICENSE wins; when it is missing or empty, the view model's license for this
    // token is used, and null falls back to an empty string.
    val effectiveLicense = if (drmLicense.isNullOrEmpty()) {
        owner.streamViewModel.getLicense(token) ?: ""
    } else drmLicense

    val mediaItem = MediaItem.fromUri(uri)
    val appType = if (Config(owner.requireContext(), owner.pref).get(PropertiesEnum.IS_PREMIUM).toBoolean()) "premium" else "app"
    // The headers go on the one HTTP factory that both media source factories below use, so they
    // reach every request of the stream.
    owner.httpDataSourceFactory.value.setDefaultRequestProperties(
        mapOf(
            "X-App-Type" to appType,
            "X-User-Agent" to owner.userAgent,
        ),
    ).setUserAgent(owner.userAgent)

    // The type is inferred from the full URI; anything other than HLS or DASH throws before the
    // player gets a source.
    val mediaSource: BaseMediaSource = when (val contentType = Util.inferContentType(uri)) {
        C.CONTENT_TYPE_HLS -> {
            HlsMediaSource.Factory(owner.httpDataSourceFactory.value)
                .createMediaSource(
                    mediaItem.buildUpon()
                        .setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                .setLicenseUri(effectiveLicense)
                                .setForceDefaultLicenseUri(false)
                                .setMultiSession(true)
                                .build(),
                        )
                        .build(),
                )
        }
        C.CONTENT_TYPE_DASH -> {
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(owner.httpDataSourceFactory.value),
                owner.httpDataSourceFactory.value,
            ).createMediaSource(
                mediaItem.buildUpon()
                    .setDrmConfiguration(
                        MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(effectiveLicense)
                            .setForceDefaultLicenseUri(false)
                            .setMultiSession(true)
                            .build(),
                    )
                    .build(),
            )
        }
        else -> throw IllegalStateException("Unsupported type: $contentType")
    }

    owner.exoPlayer.setMediaSource(mediaSource)
    owner.exoPlayer.prepare()
    owner.exoPlayer.playWhenReady = true
    owner.exoPlayer.addAnalyticsListener(TrackQualityListener(isAudioOnly, owner))
    owner.channelName = (success.data as ChannelData).name
    owner.mainActivity.setSearchQuery(owner.channelName)

    val name = owner.channelName
    val state = owner.channelViewModel
    // In hide mode the current channel's EPG is shown; when the user's rating exceeds the
    // channel's, for example 18 against 14, false is emitted on lockFlow and the mode becomes ask.
    if (owner.parentalRating == "hide") {
        owner.bindEpg(state.channelAt(state.currentIndex).epg)
        if (owner.userRating > state.channelInfoAt(state.currentIndex).rating) {
            state.lockFlow.tryEmit(false)
            owner.parentalRating = "ask"
        }
    } else if (owner.userRating <= state.channelByName(name).rating) {
        if (owner.parentalRating == "ask") {
            owner.exoPlayer.stop()
            val input: TextView = EditText(owner.requireContext())
            input.setTextColor(Color.BLACK)
            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            input.transformationMethod = PasswordTransformationMethod.getInstance()
            val builder = AlertDialog.Builder(owner.requireContext())
            builder.setTitle(owner.getString(R.string.pin_password))
            builder.setMessage(
                owner.getString(R.string.change_flow_pin_input_advice) + " \n ",
            )
            builder.setView(input)
            builder.setPositiveButton(
                owner.getString(R.string.continua),
                PasswordDialogListener(),
            )
            // Only one PIN dialog exists at a time; when one is already showing, the new builder
            // and input are dropped.
            if (owner.pinDialog == null || !owner.pinDialog!!.isShowing) {
                owner.pinDialog = builder.create()
                owner.pinDialog?.show()
                // Setting the listener after show() replaces the default handler, so the dialog
                // stays open until the click listener closes it.
                owner.pinDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener(
                    ButtonClickListener(4, input, owner),
                )
            }
        }
    }

    val channelId = (success.data as ChannelData).id
    // apply() writes asynchronously, and the id is saved whatever the parental check decided.
    owner.channelViewModel.prefs.edit().putInt("idLastChannel", channelId).apply()
}
