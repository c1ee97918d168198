/*
 * Lays out channel rows as children and fills the first row with programme cells through an inline
 * adapter. Attaching posts a TaskRunnable to a main-looper handler, and detaching removes every
 * callback and message on that handler, so the periodic work runs only while the view is in a
 * window. The public time state and accessors are there for code outside the view, such as the
 * runnable that receives this view.
 */
package programguide

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.playback.TaskRunnable
import br.com.cdntv.presentation.item.ProgramGuideItemView
import br.com.cdntv.presentation.item.ProgramSlot

/**
 * Programme guide: each child is a channel row (a RecyclerView of [ProgramGuideItemView]). While
 * attached it posts TaskRunnable kind 1, which marks ended programmes every
 * [TIME_UPDATE_INTERVAL_MS].
 */
class ProgramGuideList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Bound to the main looper, so posted work runs on the UI thread, where views may be touched.
     */
    val timeHandler = Handler(Looper.getMainLooper())
    var currentTime = 0L
    /**
     * isShown is true only while this view and all its ancestors are visible and attached.
     */
    val isActive: Boolean get() = isShown

    fun updateCurrentTime(time: Long) {
        currentTime = time
    }

    /**
     * Returns the list itself, since the rows are its direct children.
     */
    fun channelGrid(): ViewGroup = this

    /** Shows [programs] in the first row. */
    fun setPrograms(programs: List<ProgramSlot>) {
        (getChildAt(0) as RecyclerView).adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The adapter holds the list it was given, so later changes to that list show only
            // after a rebind. The first child must be a RecyclerView, or the cast fails.
            override fun getItemCount() = programs.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(ProgramGuideItemView(parent.context)) {}
            // Setting programSlot updates the cell's text; its weight and dimming follow its
            // activated state.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as ProgramGuideItemView).programSlot = programs[position]
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach posts one new runnable and the detach below clears them, so repeated attach
        // and detach cycles do not stack runs.
        timeHandler.post(TaskRunnable(this, 1))
    }

    override fun onDetachedFromWindow() {
        // A null token removes every pending callback and message on this handler, and this
        // happens before the view leaves the window.
        timeHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    companion object {
        const val TIME_UPDATE_INTERVAL_MS = 5_000L
    }
}
