/*
 * Binds a list of ChannelData to RecyclerView rows, each showing "number - name" and a
 * circle-cropped logo that Coil loads from logoBaseUrl, the channel logo and the premium flag held
 * in the "Storage" preferences. Each bind installs a ChannelClickListener and a
 * ChannelFocusListener that hold this adapter, the row position and its holder. The click listener
 * acts through the adapter's fragment, which is assigned from outside. New view holders receive
 * the adapter's focusListener.
 */
package channel.ui

import util.FocusRunnable
import callback.FocusCallback
import databinding.ChannelItemBinding
import coil.load
import coil.transform.CircleCropTransformation
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import app.player.PlayerFragment
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import image.ImageErrorListener

/**
 * Adaptador de canais.
 */
class ChannelAdapter(
    val menuItems: List<ChannelData>,
    val listener: ChannelMenuListener,
    val logoBaseUrl: String,
    val focusListener: FocusCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * While this is null, ChannelClickListener skips all drawer and playback work and only
     * refocuses the clicked row.
     */
    var fragment: PlayerFragment? = null

    val handler = Handler(Looper.getMainLooper())
    val focusTask: FocusRunnable = FocusRunnable(this, 23)

    override fun getItemCount(): Int {
        return menuItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val channelViewHolder = holder as ChannelViewHolder
        val channel = menuItems[position]

        val circular = CircularProgressDrawable(channelViewHolder.logoView.context).apply {
            strokeWidth = 5f
            centerRadius = 30f
            start()
        }

        // Set title with number and name
        val title: String = channel.number.toString() + " - " + channel.name + " "
        channelViewHolder.titleView.text = title

        val context = channelViewHolder.logoView.context!!
        // Read again on every bind; only a true value switches the logo request to the premium
        // type.
        val premium = Config(
            context,
            context.getSharedPreferences("Storage", Context.MODE_PRIVATE)
        ).get(PropertiesEnum.IS_PREMIUM).toBoolean()

        var type = "app"

        if (premium) {
            type = "premium"
        }

        // Both types request the 50x50 logo; logo "abc" for a premium user gives logoBaseUrl +
        // "abc_50_50?apptype=premium".
        val url: String = logoBaseUrl + channel.logo + "_50_50" + "?apptype=" + type
        channelViewHolder.logoView.load(url) {
            crossfade(100)
            transformations(CircleCropTransformation())
            error(R.drawable.ic_default_channel_logo)
            // If loading fails, the default channel logo drawable is shown.
            listener(ImageErrorListener(channelViewHolder, 5))
        }

        // Rows are recycled, so the listeners are set on every bind and always carry the current
        // position and channel.
        channelViewHolder.itemView.setOnClickListener(
            ChannelClickListener(
                this,
                position,
                channel,
                channelViewHolder
            )
        )
        channelViewHolder.itemView.onFocusChangeListener =
            ChannelFocusListener(this, position, channelViewHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ChannelViewHolder(
            ChannelItemBinding.inflate(LayoutInflater.from(parent.context), parent), focusListener
        )
    }
}
