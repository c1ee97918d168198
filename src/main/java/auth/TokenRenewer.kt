/*
 * Wraps the server's session endpoints in ResourceSuccessError results, each call on the IO
 * dispatcher. The base URL is read once per instance, so callers make a fresh renewer for each
 * use. putToken writes a renewed token under "token" and inside the stored "userData" JSON,
 * replacing only its token field: {"token":"a","name":"n"} becomes {"token":"b","name":"n"}.
 * Without stored userData it passes null, so that key stays absent.
 */
package auth

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.presentation.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Session calls on the server's /auth endpoints. */
class TokenRenewer(context: Context, pref: SharedPreferences) {

    /** The server of the session, as configured when the renewer is made. */
    private val baseUrl = Config(context, pref).get(PropertiesEnum.BASE_URL) ?: ""

    private fun client() = ApiClient(baseUrl)

    /** Exchanges the refresh token for a new token. */
    suspend fun renew(token: String): ResourceSuccessError = withContext(Dispatchers.IO) {
        val response = client().post("/auth/renew", mapOf("refreshToken" to token))
        // On failure the message carries the error body, or the exception text when the call never
        // completed.
        if (response.ok) ResourceSuccessError(Status.SUCCESS, response.parse<AuthRenewResponseDTO>(), null)
        else ResourceSuccessError(Status.ERROR, null, response.body)
    }

    /** Ends the session of this token pair on the server. */
    suspend fun renew(token: String, rToken: String): ResourceSuccessError = withContext(Dispatchers.IO) {
        // This two-argument overload logs out rather than renews; the number of arguments selects
        // the endpoint.
        val response = client().post("/auth/logout", mapOf("token" to token, "refreshToken" to rToken))
        ResourceSuccessError(if (response.ok) Status.SUCCESS else Status.ERROR, null, response.body)
    }
}

/** Stores a renewed token as "token" and in the login answer "userData", which the VOD player reads. */
fun SharedPreferences.Editor.putToken(pref: SharedPreferences, token: String): SharedPreferences.Editor =
    putString("token", token).putString("userData", pref.getString("userData", null)?.let { JSONObject(it).put("token", token).toString() })
