/*
 * Drives LoginActivity under Robolectric against the TestEnv server: it fills the two fields,
 * clicks login, waits, then checks the stored preferences and which activity was started. A
 * successful login must write the same six session keys that ProfileViewModel.clearSession
 * removes. A rejected or empty login must leave the preferences empty.
 */
package home

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.presentation.auth.LoginActivity
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.TestEnv

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * "Storage" must be the preferences file the app writes, or every assertion reads an empty
     * store.
     */
    private val pref = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("Storage", Context.MODE_PRIVATE)

    @Before fun setUp() { TestEnv.start() }
    @After fun tearDown() { TestEnv.stop() }

    private fun login(email: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.loginEmail).setText(email)
        a.findViewById<EditText>(R.id.loginPassword).setText(password)
        a.findViewById<TextView>(R.id.loginButton).performClick()
        // The login request finishes asynchronously; idling for 1000 ms lets it complete before
        // the assertions read preferences.
        TestEnv.idle(1000)
        return a
    }

    private fun message(a: LoginActivity) = a.findViewById<TextView>(R.id.loginMessage).text.toString()

    @Test fun loginStoresSessionAndOpensMain() {
        val a = login("ana@example.com", "secret1")
        // userData holds the whole server response as JSON, so both tokens are compared against it
        // rather than against fixed values.
        val user = Gson().fromJson(pref.getString("userData", ""), AuthResponseDTO::class.java)
        assertEquals(user.refreshToken, pref.getString("rtoken", ""))
        assertEquals(user.token, pref.getString("token", ""))
        assertEquals("ana@example.com", pref.getString("email", ""))
        assertEquals("Ana", pref.getString("userName", ""))
        assertEquals(TestEnv.server.url.substringAfter("://"), pref.getString("baseUrl", ""))
        // nextStartedActivity consumes the intent, so a second call would return null.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing) // BACK from home leaves the app
    }

    @Test fun wrongPasswordShowsMessage() {
        val a = login("ana@example.com", "wrong")
        assertEquals(a.getString(R.string.login_failed), message(a))
        // Zero entries shows that a failed login writes nothing, not even some of the keys.
        assertEquals(0, pref.all.size)
    }

    @Test fun emptyFieldShowsMessage() {
        val a = login("ana@example.com", "")
        assertEquals(a.getString(R.string.login_empty), message(a))
        assertEquals(0, pref.all.size)
    }
}
