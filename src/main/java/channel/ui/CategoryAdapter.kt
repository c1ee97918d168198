/*
 * Binds a fixed list of Categories to RecyclerView rows, each showing the category name and a
 * circle-cropped logo that Coil loads from a URL built from imageBaseUrl, the favicon and the
 * premium flag. Each bind gives the row a focus listener and a CategoryClickListener. The click
 * listener works through this adapter's fragment, so that field must be set before clicks have any
 * effect.
 */
package channel.ui

import util.FocusRunnable
import databinding.ChannelItemBinding
import coil.load
import coil.transform.CircleCropTransformation
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.player.PlayerFragment
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.profile.restrictAccess.ItemFocusListener
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import image.ImageErrorListener

class CategoryAdapter(
    val list: List<Categories>,
    val imageBaseUrl: String,
    val listener: CategoryListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * Set from outside the adapter; while it is null, CategoryClickListener returns at once.
     */
    var fragment: PlayerFragment? = null
    val handler = Handler(Looper.getMainLooper())
    val focusTask: FocusRunnable = FocusRunnable(this, 22)

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val categoryViewHolder = holder as CategoryViewHolder
        val category = list[position]

        categoryViewHolder.titleView.setText(category.getName())

        val context = categoryViewHolder.logoView.context!!
        // Read from the "Storage" preferences on every bind, so a change to IS_PREMIUM appears
        // when a row is next rebound; only a true value selects the premium type.
        val isPremium =
            Config(context, context.getSharedPreferences("Storage", Context.MODE_PRIVATE)).get(PropertiesEnum.IS_PREMIUM)
                .toBoolean()
        var type = "app"
        if (isPremium) {
            type = "premium"
        }
        // For example, favicon "sports" with premium off gives imageBaseUrl +
        // "sports_50_50?apptype=app".
        val logoUrl = imageBaseUrl + category.getFavicon() + "_50_50" + "?apptype=" + type

        // Load image
        categoryViewHolder.logoView.load(logoUrl) {
            crossfade(100)
            transformations(CircleCropTransformation())
            // If the request fails, the row shows the default channel logo instead.
            error(R.drawable.ic_default_channel_logo)
            listener(ImageErrorListener(categoryViewHolder, 4))
        }

        categoryViewHolder.itemView.setOnFocusChangeListener(
            ItemFocusListener(2, this, categoryViewHolder)
        )

        // Rows are recycled, so both listeners are replaced on each bind and the click listener
        // keeps the position and category of the current item.
        categoryViewHolder.itemView.setOnClickListener(
            CategoryClickListener(
                this, position, category
            )
        )
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ChannelItemBinding.inflate(
            LayoutInflater.from(parent.context), parent
        )
        return CategoryViewHolder(binding)
    }
}
