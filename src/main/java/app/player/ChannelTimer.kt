package app.player

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.view.View
import app.dialog.ConfirmDialog
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.mapper.toChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException

/**
 * CountDownTimer cujo comportamento muda conforme o [mode]:
 *  - MODE_PASS_ON: no último segundo esmaece o InfoBar; ao terminar, carrega o
 *    EPG do canal e o toca.
 *  - MODE_OSD: no último segundo esmaece o InfoBar e, ao terminar, o esconde.
 *  - MODE_PIN: atualiza a contagem no diálogo a cada segundo e, ao fim, fecha o
 *    diálogo e retoma a reprodução.
 */
@SuppressLint("StaticFieldLeak")
class ChannelTimer private constructor(
    private val mode: Int,
    private val owner: PlayerFragment,
    private val target: Any?,  // canal p/ MODE_PASS_ON/OSD, diálogo p/ MODE_PIN
    millisInFuture: Long,
    countDownInterval: Long,
) : CountDownTimer(millisInFuture, countDownInterval) {

    // ctor MODE_PASS_ON / MODE_OSD
    constructor(owner: PlayerFragment, channel: ChannelDTO?, ms: Long, mode: Int) :
        this(mode, owner, channel, ms, 100L)

    // ctor MODE_PIN
    constructor(owner: PlayerFragment, dialog: ConfirmDialog) :
        this(MODE_PIN, owner, dialog, 10_000L, 1_000L)

    /**
     * The mode fixed at construction decides the branch; MODE_PIN falls into else, so any value
     * other than MODE_PASS_ON or MODE_OSD is handled as PIN.
     */
    override fun onFinish() {
        when (mode) {
            MODE_PASS_ON -> {
                // In this mode the target must be a non-null ChannelDTO, or the cast throws.
                val channel = target as ChannelDTO
                try {
                    channel.addEpg(owner.loadEpg(channel))
                    // Starts the freshly loaded EPG at program index 0 before playback.
                    channel.epg!!.currentProgram = 0
                    owner.playChannel(true, channel.toChannelData())
                } catch (e: JSONException) {
                    println("Can't get channel data!")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                }
            }
            MODE_OSD -> {
                owner.infoBar!!.visibility = View.GONE
                // Alpha is restored after hiding so the next time the InfoBar is shown it is fully
                // opaque, not left at the faded value.
                owner.infoBar!!.alpha = 1f
                owner.autoResume = false
            }
            else -> {
                // Acts only while the dialog is still showing, so a dialog the user already closed
                // does not trigger a second playback retry.
                if (owner.confirmDialog?.isShowing == true) {
                    owner.pinPending = false
                    owner.retryPlayback()
                    (target as ConfirmDialog).dismiss()
                }
            }
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        when (mode) {
            // Fades over the final second: alpha = remaining ms / 1000, e.g. 400 ms left gives
            // 0.4; with 100 ms ticks that is about ten steps.
            MODE_PASS_ON -> if (millisUntilFinished < 1000) {
                owner.infoBar!!.alpha = millisUntilFinished / 1000f
            }
            MODE_OSD -> if (millisUntilFinished < 1000) {
                owner.infoBar!!.alpha = millisUntilFinished / 1000f
                (target as ChannelDTO?)?.epg?.let { it.currentProgram = 0 }
            }
            else -> {
                // PIN mode ticks every 1 s for 10 s; seconds are truncated, e.g. 9 999 ms shows 9.
                owner.confirmDialog?.setMessage(
                    String.format(
                        Locale.getDefault(),
                        owner.getString(R.string.type_in_confirmation_pin),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished),
                    ),
                )
            }
        }
    }

    companion object {
        const val MODE_PASS_ON = 0
        const val MODE_OSD = 1
        const val MODE_PIN = 2
    }
}
