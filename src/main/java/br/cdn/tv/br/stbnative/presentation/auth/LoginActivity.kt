/*
 * Checks both fields and posts them on the IO dispatcher. On success it writes the session into
 * the injected preferences and "validated_email" into the default ones, then restarts the task at
 * MainActivity. A failure only shows a message and keeps the screen open for another try.
 */
package br.cdn.tv.br.stbnative.presentation.auth

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.android.AndroidEntryPoint
import java.net.URI
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sign-in screen: e-mail and password go to POST /auth/login; the answer opens the session. */
@AndroidEntryPoint(AppCompatActivity::class)
class LoginActivity : Hilt_LoginActivity() {
    @Inject
    lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        findViewById<View>(R.id.loginButton).setOnClickListener { login() }
    }

    private fun login() {
        // The e-mail is trimmed, and the password is sent exactly as typed.
        val email = findViewById<EditText>(R.id.loginEmail).text.toString().trim()
        val password = findViewById<EditText>(R.id.loginPassword).text.toString()
        val message = findViewById<TextView>(R.id.loginMessage)
        // An empty field stops here, before any request is made.
        if (email.isEmpty() || password.isEmpty()) return message.setText(R.string.login_empty)
        val baseUrl = Config(this, pref).get(PropertiesEnum.BASE_URL) ?: ""
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiClient(baseUrl).post("/auth/login", mapOf("email" to email, "password" to password))
            }
            // Neither the status nor the error body is shown, so code -1 from a lost connection
            // looks the same as a refusal.
            if (!response.ok) return@launch message.setText(R.string.login_failed)
            // Gson ignores Kotlin nullability, so fields the server leaves out come back null. A
            // null validated_email removes that key rather than storing text.
            val auth = response.parse<AuthResponseDTO>()
            // The keys the rest of the app reads; "baseUrl" is the server host without scheme.
            pref.edit().putString("rtoken", auth.refreshToken).putString("token", auth.token)
                .putString("userData", response.body).putString("email", auth.email)
                .putString("userName", auth.name).putString("baseUrl", URI(baseUrl).authority).apply()
            // Read by DetailKeyListener: "false" sends a selling title to the e-mail confirmation.
            PreferenceManager.getDefaultSharedPreferences(this@LoginActivity).edit()
                .putString("validated_email", auth.validated_email).apply()
            // CLEAR_TASK with NEW_TASK drops every activity in the task, so MainActivity starts
            // fresh.
            startActivity(Intent(this@LoginActivity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            // Signed in: the sign-in screen leaves the task, so BACK from home leaves the app.
            finish()
        }
    }
}
