/*
 * Holds one guide programme with a cached on-air flag and renders it as a text cell. onAir changes
 * only when updateState runs, and the cell reads it only when its activated state is set.
 */
package br.com.cdntv.presentation.item

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView

/** One programme of the guide; [updateState] recomputes whether it is on air now. */
class ProgramSlot(val title: String, val startTimeMillis: Long, val endTimeMillis: Long) {
    var onAir = false

    fun updateState() {
        // until excludes the end: a slot from 1000 to 2000 is on air at 1000 and at 1999 but not
        // at 2000.
        onAir = System.currentTimeMillis() in startTimeMillis until endTimeMillis
    }
}

/** Guide cell: start time and title; dimmed once its programme has ended (not activated). */
class ProgramGuideItemView(context: Context) : TextView(context) {
    var programSlot: ProgramSlot? = null
        set(value) {
            field = value
            // %tR formats the start millis as a 24-hour hour:minute, giving for example "20:30
            // News"; a null slot clears the text.
            text = value?.let { String.format("%tR  %s", it.startTimeMillis, it.title) }
        }

    init {
        setPadding(16, 8, 16, 8)
        setTextColor(Color.WHITE)
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        alpha = if (activated) 1f else 0.4f
        // Uses the cached onAir, so updateState must run first; the weight is not refreshed when
        // programSlot is set.
        setTypeface(null, if (programSlot?.onAir == true) Typeface.BOLD else Typeface.NORMAL)
    }
}
