/*
 * Inflates the search layout and wires searchInput. On an editor action it hands the text to the
 * host MainActivity, resets the drawer to all channels, opens the drawer and selects the matching
 * channel. The host must be MainActivity, because the action casts activity to it.
 */
package search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.vod.DetailKeyListener
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories

/**
 * The home screen's channel search: the IME action (or ENTER) makes searchInput's text the query and
 * opens the drawer on that channel, focused.
 */
class SearchFragment : Fragment() {
    lateinit var searchInput: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        searchInput = view.findViewById(R.id.searchInput)
        // Enter hides the keyboard.
        searchInput.setOnKeyListener(DetailKeyListener(this, 3))
        // Returning true marks the action as consumed, so the IME's default handling does not run.
        searchInput.setOnEditorActionListener { input, _, _ ->
            // The query wins over selectChannel's own index in MainActivity.scrollToIndex.
            val main = activity as MainActivity
            main.setSearchQuery(input.text.toString())
            // Looks in all channels, also when no category was opened before, in the open drawer.
            main.playerFragment?.let {
                // Passes the current second value of channelListFlow, so the drawer shows the
                // channels loaded at this moment.
                main.showChannelCategory(Categories(), 0, it.channelViewModel.channelListFlow.value.second, it)
                it.showChannelList()
            }
            // The drawer is opened and scrolled to the top before selectChannel runs, so the
            // selection starts from the top of an open list.
            main.openDrawerAndScrollTop()
            main.selectChannel(input.text.toString())
            true
        }
        // Made when its group got focus: focus goes on into the field, unless it has moved on.
        if ((view.parent as? View)?.isFocused == true) searchInput.requestFocus()
    }
}
