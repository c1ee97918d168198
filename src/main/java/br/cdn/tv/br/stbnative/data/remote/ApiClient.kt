/*
 * Sends one HTTP request per call over HttpURLConnection and folds every outcome, thrown errors
 * included, into an ApiResponse of status code and body text. ApiResponse then decides success and
 * turns the body into objects with Gson.
 */
package br.cdn.tv.br.stbnative.data.remote

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

/** Blocking JSON calls to the app's server; run them off the main thread. */
class ApiClient(private val baseUrl: String) {

    fun get(path: String, token: String? = null): ApiResponse = call("GET", path, null, token)

    fun post(path: String, body: Any, token: String? = null): ApiResponse =
        call("POST", path, Gson().toJson(body), token)

    private fun call(method: String, path: String, body: String?, token: String?): ApiResponse = try {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // Codes below 400 read the normal stream, so a 3xx body is read but is still not ok; for
        // 4xx and 5xx a missing error stream gives an empty body.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        ApiResponse(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
    } catch (e: Exception) {
        // Any exception becomes code -1, which ok never accepts: an unreachable host, a timeout,
        // or an empty base URL that leaves a URL with no scheme.
        ApiResponse(-1, e.message ?: e.toString())
    }
}

class ApiResponse(val code: Int, val body: String) {
    val ok: Boolean get() = code in 200..299

    /**
     * Only the erased class reaches Gson, so elements inside a List or Map result take Gson's
     * default types (objects as maps, numbers as Double), while arrays keep their element class.
     */
    inline fun <reified T> parse(): T = Gson().fromJson(body, T::class.java)
}
