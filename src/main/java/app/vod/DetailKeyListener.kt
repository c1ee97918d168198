/*
 * Routes remote-control key presses to one of four behaviours, chosen by the integer type given at
 * construction, and casts the untyped target to the screen that type needs. Types 0 to 2 act on a
 * DetailActivity: 0 closes it, 1 gates playback behind email validation and purchase, and 2 plays
 * the selected episode. Any other type submits the search on a SearchFragment. Only that search
 * branch can consume the event by returning true, so for every other branch the view's own key
 * handling still runs afterwards.
 */
package app.vod

import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.compose.confirmEmail.EmailConfirmActivity
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import search.SearchFragment

/**
 * The target must match the type, a DetailActivity for 0, 1 and 2 and a SearchFragment otherwise,
 * or the cast in onKey throws ClassCastException.
 */
class DetailKeyListener(private val target: Any, private val type: Int) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (type) {
            0 -> {
                // The action is not checked here, so finish is reached on both the down and the up
                // event of the same press.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) (target as DetailActivity).finish()
                return false
            }
            1 -> {
                // Acts only on ACTION_UP of the two key codes, so a press triggers once rather than
                // on both actions.
                if (event!!.action != KeyEvent.ACTION_UP || (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)) return false
                val activity = target as DetailActivity
                // The order of checks matters: an unvalidated email blocks a selling title first,
                // an unpurchased selling title then opens the purchase dialog, and anything else
                // plays. Only the stored text "false" counts as unvalidated.
                if (PreferenceManager.getDefaultSharedPreferences(activity.baseContext).getString("validated_email", "") == "false" && activity.vodData.selling!!) {
                    activity.startActivity(Intent(activity, EmailConfirmActivity::class.java))
                } else if (activity.vodData.selling!! && !activity.purchased) {
                    // A new Dialog replaces the activity's dialog field on each press, so
                    // DialogKeyListener works with the instance the activity now holds.
                    activity.dialog = Dialog(activity)
                    activity.dialog.setContentView(2131623970)
                    activity.dialog.show()
                    // The purchase check runs on the IO dispatcher without being awaited, so the
                    // dialog is already showing when its result arrives.
                    if (!activity.purchaseChecked) {
                        activity.lifecycleScope.launch(Dispatchers.IO) { activity.checkPurchase() }
                    }
                    activity.dialog.setOnKeyListener(DialogKeyListener(activity))
                } else {
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    intent.putExtra("vodName", activity.vodData.name)
                    intent.putExtra("title", activity.vodTitle)
                    // When the watching flag parses as true, the watching time goes in
                    // "currentTime", where playback resumes.
                    if (java.lang.Boolean.parseBoolean(activity.watchingFlag)) intent.putExtra("currentTime", activity.vodData.watching_time)
                    activity.startActivity(intent)
                }
                return false
            }
            2 -> {
                // Unlike type 1, this fires on ACTION_DOWN.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event!!.action == KeyEvent.ACTION_DOWN) {
                    val activity = target as DetailActivity
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    // This branch plays vodSelectEpisode rather than vodData.name and never adds a
                    // resume position.
                    intent.putExtra("vodName", activity.vodSelectEpisode)
                    intent.putExtra("title", activity.vodTitle)
                    activity.startActivity(intent)
                }
                return false
            }
            else -> {
                // Only ENTER counts here, not DPAD_CENTER, and only on the down event.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event!!.action == KeyEvent.ACTION_DOWN) {
                    val fragment = target as SearchFragment
                    val imm = ContextCompat.getSystemService(fragment.requireContext(), InputMethodManager::class.java)
                    if (imm != null) imm.hideSoftInputFromWindow(fragment.searchInput.windowToken, 0)
                    // A remote's ENTER is the search action too.
                    fragment.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                    // Returning true consumes the key, so the input field does not also handle the
                    // same ENTER.
                    return true
                }
                return false
            }
        }
    }
}
