/*
 * Shows a VOD browsing screen. A child ListFragment lists categories loaded in the background, a
 * header shows the details and poster of the selected entry, and a clock with time, date and
 * day-period artwork refreshes every second. onViewCreated binds the views, adds the list
 * fragment, wires the click and selection callbacks, then fetches categories on the IO dispatcher.
 * Once the sold-category lookup returns, the results go to the list on the UI thread and the clock
 * loop starts. In that loop, scheduleRefresh runs RefreshTask phase 0 to draw and posts phase 1 a
 * second later to repeat, and onDestroyView clears both handlers to stop it.
 */
package app.vod

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.data.repository.VodService
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.presentation.presenter.ListFragment
import br.cdn.tv.br.stbnative.utils.Config
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VodPageFragment : BaseFragment() {

    var active = false
    var maxItems = 5
    lateinit var listFragment: ListFragment
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * This handler holds only the pending one-second tick. scheduleRefresh clears it before each
     * post, so at most one tick is queued.
     */
    val clockHandler = Handler(Looper.getMainLooper())
    lateinit var titleView: TextView
    lateinit var iconView: ImageView
    lateinit var timeView: TextView
    lateinit var dateView: TextView
    lateinit var durationView: TextView
    lateinit var posterView: ImageView
    lateinit var statusView: TextView
    lateinit var progressLayout: LinearLayout
    lateinit var rootLayout: ConstraintLayout
    lateinit var contentLayout: ConstraintLayout
    /**
     * items stays null until the category load finishes. The list callbacks index into it by
     * position and do nothing while it is null.
     */
    var items: List<Any>? = null
    lateinit var emptyView: TextView

    /**
     * Phase 0 redraws the clock and the background. Phase 1 calls scheduleRefresh again, which is
     * what makes the clock repeat. Any other phase does nothing.
     */
    private inner class RefreshTask(private val phase: Int) : Runnable {
        override fun run() {
            when (phase) {
                0 -> {
                    // A detached fragment has no activity, so a late tick returns here before
                    // touching any view.
                    val activity = getActivity() ?: return
                    // All three strings come from one Calendar instant, so they agree. At 09:30,
                    // for example, hour is "09", which getIconForHour parses as 9.
                    val now = Calendar.getInstance(Locale("pt", "BR"))
                    val time = SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(now.time)
                    val hour = SimpleDateFormat("HH", Locale("pt", "BR")).format(now.time)
                    val date = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(now.time)
                    // Night mode applies fixed resources and leaves the icon as it is. Otherwise
                    // the icon and the background come from URLs in preferences, with local
                    // resources used when a URL is null or empty.
                    val nightMode = getPref().getBoolean(Config.NIGHT_MODE, false)
                    activity.runOnUiThread {
                        if (nightMode) {
                            rootLayout.setBackgroundResource(2131231145)
                            // #00000000 is fully transparent, so the root layout's background
                            // shows through the content area.
                            contentLayout.setBackgroundColor(Color.parseColor("#00000000"))
                            titleView.setTextColor(ContextCompat.getColor(requireContext(), 2131099831))
                        } else {
                            val dayResId = getIconForHour(hour)
                            val iconUrl = getPref().getString(Config.ICON_URL_NIGHT, "")
                            val bgUrl = getPref().getString(Config.BG_URL_NIGHT, "")
                            if (iconUrl.isNullOrEmpty()) {
                                iconView.setImageResource(dayResId)
                            } else {
                                Glide.with(requireContext())
                                    .load(iconUrl).centerCrop().into(iconView)
                            }
                            if (bgUrl.isNullOrEmpty()) {
                                rootLayout.setBackgroundResource(2131231192)
                            } else {
                                Glide.with(requireContext()).load(bgUrl)
                                    .centerCrop().into(object : CustomTarget<Drawable>() {
                                        override fun onLoadCleared(placeholder: Drawable?) {}
                                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                            rootLayout.background = resource
                                        }
                                    })
                            }
                        }
                        timeView.text = time
                        dateView.text = date
                    }
                }
                1 -> scheduleRefresh()
            }
        }
    }

    // Picks the day-period icon for an hour of the day ("00".."23")
    fun getIconForHour(hour: String): Int {
        // toInt throws NumberFormatException on non-numeric text, so callers pass a two-digit
        // hour. "15" falls in 14 until 16 and gets the fourth icon, "00" to "09" all get the
        // first, and 18 and later get the last.
        val parsed = hour.toInt()
        return when {
            parsed < 10 -> 2131231190
            parsed in 10 until 12 -> 2131231185
            parsed in 12 until 14 -> 2131231186
            parsed in 14 until 16 -> 2131231187
            parsed in 16 until 18 -> 2131231188
            else -> 2131231189
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(2131624012, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing both handlers drops any queued tick, so no RefreshTask redraws after the view
        // is destroyed.
        uiHandler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleView = view.findViewById(2131428218)
        iconView = view.findViewById(2131427413)
        timeView = view.findViewById(2131428078)
        dateView = view.findViewById(2131427936)
        durationView = view.findViewById(2131427572)
        posterView = view.findViewById(2131427793)
        statusView = view.findViewById(2131427720)
        progressLayout = view.findViewById(2131427960)
        rootLayout = view.findViewById(2131428300)
        contentLayout = view.findViewById(2131427636)
        emptyView = view.findViewById(2131428217)

        // This cast assumes the host is a VodActivity. The captured reference is used later by the
        // load callback for its UI updates.
        val activity = getActivity() as VodActivity
        activity.runOnUiThread { activity.setBackground("vod") }

        val prefs = getPref()
        val config = Config(requireContext(), prefs)

        // Setup list fragment
        listFragment = ListFragment()
        val args = Bundle()
        // The list fragment receives the stored base URL as its argument.
        args.putString("baseUrl", getPref().getString("baseUrl", ""))
        listFragment.setArguments(args)
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(2131427871, listFragment)
        transaction.commit()

        val vodService = VodService(config, getPref(), requireContext())
        listFragment.onItemClick = { pos ->
            val item = items?.get(pos)
            if (item is VodItem) {
                val intent = Intent(requireContext(), DetailActivity::class.java)
                intent.putExtra("vodName", item.name)
                startActivity(intent)
            }
        }

        listFragment.onItemSelected = { position ->
            val item = items?.get(position)
            if (item is VodItem) {
                // The text fields update, and focus returns to the list, only when the item has a
                // description or a duration. The poster below updates either way.
                if (item.description != null || item.duration != null) {
                    titleView.text = item.name
                    durationView.text = item.duration
                    statusView.text = item.description
                    listFragment.setFocus()
                }
                if (!item.poster.isNullOrEmpty()) {
                    Glide.with(requireContext()).load(item.poster)
                        .override(130, 186).into(posterView)
                } else {
                    posterView.setImageResource(2131230956)
                }
            }
        }

        // Load VOD categories of type 3 or 4
        lifecycleScope.launch(Dispatchers.IO) {
            vodService.getCategoriesWithProgress { response, total, current ->
                val categories = response.list.filter { c -> c.type == 3 || c.type == 4 }.toMutableList<Any>()

                vodService.getSoldCategory { soldItems ->
                    if (soldItems.size > 0) {
                        categories.add(0, VodItem("")) // placeholder
                    }
                    items = categories
                    // runOnUiThread makes sure the view changes happen on the main thread,
                    // whatever thread delivers this callback.
                    activity.runOnUiThread {
                        progressLayout.visibility = View.GONE
                        iconView.visibility = View.VISIBLE
                        if (items!!.isEmpty()) {
                            rootLayout.visibility = View.GONE
                            // An empty result hides the root layout and hands the empty-state view
                            // to the list fragment instead.
                            listFragment.setEmptyView(emptyView)
                        } else {
                            rootLayout.visibility = View.VISIBLE
                            listFragment.setList(items!!, 0)
                        }
                        // The clock loop starts only after the first load, so it does not run
                        // while the progress layout is showing.
                        scheduleRefresh()
                    }
                }
            }
        }
    }

    fun scheduleRefresh() {
        // Phase 0 runs at once, directly if already on the main thread. Clearing before the post
        // means repeated calls, from the load callback and from each tick, never stack timers.
        activity?.runOnUiThread(RefreshTask(0))
        clockHandler.removeCallbacksAndMessages(null)
        clockHandler.postDelayed(RefreshTask(1), 1000L)
    }
}
