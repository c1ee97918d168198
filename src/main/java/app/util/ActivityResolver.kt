/*
 * Walks the baseContext links while the context is a wrapper; a null context, or a chain that
 * reaches a non-wrapper before any Activity, gives null.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** Unwraps a context down to its Activity (null when there is none). */
object ActivityResolver {
    fun findActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
