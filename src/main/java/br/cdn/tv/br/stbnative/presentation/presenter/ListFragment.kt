/*
 * Shows VOD entries in a RecyclerView built in code, one inflated row per entry, and reports focus
 * and clicks back through the two callback fields. The host must let onCreateView run before
 * setList, setFocus or setEmptyView, since all three use the lateinit list. setList swaps the
 * backing list, redraws every row and posts setFocus, so focus lands only after the rows are laid
 * out. The focus listener then keeps selected in step with whatever row the user moves to.
 */
package br.cdn.tv.br.stbnative.presentation.presenter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vod.VodItem
import br.cdn.tv.br.stbnative.R
import com.bumptech.glide.Glide

/**
 * A focusable list of VOD titles. Focusing a row reports its position to onItemSelected, clicking
 * it to onItemClick. Posters given as a path are loaded from the "baseUrl" argument's host.
 */
class ListFragment : Fragment() {
    /**
     * Receives the adapter position of a clicked row; the default does nothing, so clicks are
     * ignored until the host assigns it.
     */
    var onItemClick: (Int) -> Unit = {}
    var onItemSelected: (Int) -> Unit = {}
    /**
     * Replaced as a whole by setList, and each entry is cast to VodItem when its row binds.
     */
    private var items: List<Any> = emptyList()
    /**
     * Position to focus: written by setList and by row focus, and read by setFocus.
     */
    private var selected = 0
    private lateinit var list: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = Adapter()
        return list
    }

    /** Shows the entries and focuses the one at position. */
    fun setList(entries: List<Any>, position: Int) {
        items = entries
        selected = position
        list.visibility = View.VISIBLE
        list.adapter!!.notifyDataSetChanged()
        // Posted rather than called directly: until the next layout pass the row at selected has
        // no view holder, so findViewHolderForAdapterPosition would return null and the focus
        // request would be skipped.
        list.post { setFocus() }
    }

    /** Focuses the selected row. */
    fun setFocus() {
        // Does nothing when that row is not laid out at the moment, for example when selected is
        // off screen or past the end of the list.
        list.findViewHolderForAdapterPosition(selected)?.itemView?.requestFocus()
    }

    /** Shows emptyView instead of the list. */
    fun setEmptyView(emptyView: TextView) {
        list.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.vod_list_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position] as VodItem
            val view = holder.itemView
            // The nameless entry is the row of bought titles.
            view.findViewById<TextView>(R.id.vod_item_title).text = item.title ?: item.name.ifEmpty { getString(R.string.vod_sold) }
            val poster = item.poster
            val image = view.findViewById<ImageView>(R.id.vod_item_poster)
            if (poster.isNullOrEmpty()) image.setImageResource(R.drawable.vod_poster_placeholder)
            else Glide.with(image).load(if (poster.startsWith("/")) "https://" + arguments?.getString("baseUrl") + poster else poster).into(image)
            // bindingAdapterPosition is read when the click happens, not captured at bind time, so
            // the reported position stays right after rows move.
            view.setOnClickListener { onItemClick(holder.bindingAdapterPosition) }
            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    selected = holder.bindingAdapterPosition
                    onItemSelected(selected)
                }
            }
        }
    }
}
