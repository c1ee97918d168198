/*
 * Shows a waiting text while it posts the stored e-mail to the server on the IO dispatcher, stores
 * the answer, and then closes itself whatever the outcome.
 */
package br.cdn.tv.br.stbnative.presentation.compose.confirmEmail

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks the server to confirm the user's e-mail and stores its answer as "validated_email". */
@AndroidEntryPoint(AppCompatActivity::class)
class EmailConfirmActivity : Hilt_EmailConfirmActivity() {
    @Inject lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(TextView(this).apply { setText(R.string.vod_email_confirm) })
        val api = ApiClient(Config(this, pref).get(PropertiesEnum.BASE_URL) ?: "")
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                // Without a stored e-mail the body carries "", and without a token no
                // Authorization header is sent.
                api.post("/api/email/confirm", mapOf("email" to pref.getString("email", "")), pref.getString("token", null))
            }
            // A failed call leaves the stored value unchanged.
            if (res.ok) {
                // This goes into the default preferences, not the injected file. A true answer is
                // stored as "true", and a missing key as "null".
                PreferenceManager.getDefaultSharedPreferences(this@EmailConfirmActivity).edit()
                    .putString("validated_email", res.parse<Map<String, Any>>()["validated"].toString()).apply()
            }
            // Reached on success and failure alike, so the caller gets control back either way.
            finish()
        }
    }
}
