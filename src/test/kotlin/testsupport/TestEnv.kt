// Test helper: points the app at a fresh stand-in for the app's backend server (stubs.StubServer) and signs in like LoginActivity.
package testsupport

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.presentation.auth.AuthResponseDTO
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.time.Duration

object TestEnv {
    /**
     * Set only by start. Reading it before start throws, being lateinit.
     */
    lateinit var server: StubServer
        private set
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /** Starts a fresh stub and writes its address into filesDir/configuration.properties. */
    fun start(): StubServer {
        // The asset file is read relative to the working directory, with its own base URL lines
        // dropped.
        val keys = File(System.getProperty("user.dir"), "src/main/assets/configuration.properties").readLines()
            .filterNot { it.startsWith("application.base_url") }
        server = StubServer().start()
        // The stub's address goes first, followed by every other key from the asset file.
        File(context.filesDir, "configuration.properties").writeText((listOf("application.base_url=${server.url}") + keys).joinToString("\n"))
        return server
    }

    fun stop() = server.stop()

    /** Signs in on the stub and stores the prefs as LoginActivity does. */
    fun signIn(email: String, password: String): AuthResponseDTO {
        val url = server.url
        val auth = ApiClient(url).post("/auth/login", mapOf("email" to email, "password" to password)).parse<AuthResponseDTO>()
        context.getSharedPreferences("Storage", Context.MODE_PRIVATE).edit()
            .putString("rtoken", auth.refreshToken).putString("token", auth.token).putString("userData", Gson().toJson(auth))
            .putString("email", auth.email).putString("userName", auth.name).putString("baseUrl", url.removePrefix("http://")).commit()
        return auth
    }

    /** Lets ms pass: runs the main looper in 10 ms steps of Robolectric's clock (ExoPlayer needs it to advance) with real sleeps. */
    fun idle(ms: Long) = repeat((ms / 10).toInt().coerceAtLeast(1)) {
        // idle(2000) runs 200 steps; anything under 20 ms, even 0, still runs one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
