// Stand-in for the app's backend server (sign-in, channels, EPG, VOD, media) used by tests and the start example.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Serves the contract's Server API on 127.0.0.1, computed from stubs/data.json and the state kept here. */
class StubServer(port: Int = 0) {
    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private val dir = File(System.getProperty("user.dir"), "stubs")
    private val data = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val users = data["users"].asJsonArray.map { it.asJsonObject }
    private val categories = list("categories")
    private val channels = list("channels")
    private val titles = list("vod")
    private val langs = listOf("pt" to "Português", "en" to "English")
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>() // access token -> e-mail, expiry (ms)
    private val refresh = ConcurrentHashMap<String, String>() // refresh token -> e-mail
    private val state = ConcurrentHashMap<String, String>() // "e-mail/key" -> watch time, language, purchase
    @Volatile private var failing = false

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.createContext("/") { handle(it) }; server.start() }
    fun stop() = server.stop(0)
    fun markPurchased(email: String, vodName: String) { state["$email/bought/$vodName"] = "true" }
    fun expireTokens() = tokens.replaceAll { _, v -> v.first to 0L }
    fun expireToken(token: String) = tokens.computeIfPresent(token) { _, v -> v.first to 0L }

    /** Test hooks changing this server's data for the rest of its life. */
    fun clearChannels() = channels.clear()
    fun clearVod() = titles.clear()
    fun addCategory(id: Int, name: String?) { categories += obj("id" to id, "name" to name, "favicon" to "/logo/cat/$id", "favorite" to false).asJsonObject }
    fun addChannel(id: Int, name: String, category: Int) {
        channels += channels[0].deepCopy().apply { addProperty("id", id); addProperty("number", id); addProperty("name", name); add("categories", gson.toJsonTree(listOf(category))) }
    }
    fun setStream(channelId: Int, hls: String?, dash: String?) = channels.first { it.s("id") == "$channelId" }.run { addProperty("hls", hls); addProperty("dash", dash) }
    /** While on, every VOD media request (/media/v/...) answers 500. */
    fun failMedia(on: Boolean) { failing = on }

    private fun handle(ex: HttpExchange) {
        val p = ex.requestURI.path.split("/").drop(1)
        val q = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val email = owner(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
        val r = try {
            val body = JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
            when (p[0]) {
                "auth" -> auth(p[1], body)
                "api" -> if (email == null) json(401, msg("Invalid or expired token")) else api(ex.requestMethod, p.drop(1), body, email)
                "media" -> media(p, q["t"])
                "logo" -> Reply(200, "image/png", File(dir, "placeholder.png").readBytes())
                else -> null
            } ?: json(404, msg("Not found"))
        } catch (e: Exception) { json(500, msg(e.toString())) }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, r.body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(r.body) }
    }

    private fun auth(call: String, body: JsonObject): Reply? = when (call) {
        "login" -> users.find { it.s("email") == body.s("email") && it.s("password") == body.s("password") }?.let { u ->
            val rt = UUID.randomUUID().toString().also { refresh[it] = u.s("email")!! }
            json(200, user(u).apply { addProperty("token", issue(u.s("email")!!)); addProperty("refreshToken", rt); add("lifetime", data["lifetime"]) })
        } ?: json(401, msg("Wrong e-mail or password"))
        "renew" -> refresh[body.s("refreshToken")]?.let { json(200, obj("token" to issue(it), "lifetime" to data["lifetime"])) } ?: json(401, msg("Unknown refresh token"))
        "logout" -> { refresh.remove(body.s("refreshToken") ?: ""); tokens.remove(body.s("token") ?: ""); json(200, JsonObject()) }
        else -> null
    }

    private fun api(method: String, p: List<String>, body: JsonObject, email: String): Reply? {
        val id = p.getOrElse(1) { "" }
        val ch = channels.find { p[0] == "channels" && it.s("id") == id }
        val vod = titles.find { p[0] == "vod" && it.s("name") == id }
        val key = method + " " + p.mapIndexed { i, s -> if (i == 1 && (ch ?: vod) != null) "*" else s }.joinToString("/")
        val now = System.currentTimeMillis()
        return when (key) {
            "GET user" -> json(200, user(users.first { it.s("email") == email }))
            "GET categories" -> json(200, categories)
            "GET channels" -> json(200, channels)
            "GET channels/*" -> json(200, ch)
            "GET channels/*/epg" -> json(200, obj("channelId" to ch!!["id"], "programs" to data["programs"].asJsonObject[id]?.asJsonArray?.map { e ->
                obj("title" to e.asJsonObject["title"], "start" to now + e.asJsonObject["start"].asLong * 60_000, "end" to now + e.asJsonObject["end"].asLong * 60_000) }))
            "GET drm/license" -> json(200, obj("license" to "$url/drm/widevine"))
            "GET vod" -> json(200, obj("list" to titles.filter { it["series"] == null }.map { t ->
                t.deepCopy().apply { addProperty("poster", t.s("poster")?.let { url + it }) } }))
            "GET vod/sold" -> json(200, titles.filter { it.s("selling") == "true" && state["$email/bought/${it.s("name")}"] != null }.map { it.s("name") })
            "GET vod/*" -> json(200, obj("name" to id, "title" to vod!!.s("title"), "selling" to (vod.s("selling") == "true"),
                "watching_time" to (state["$email/time/$id"] ?: ""), "episodes" to episodes(vod).map { obj("name" to it.s("name"), "title" to it.s("title")) }))
            "GET vod/*/metadata" -> json(200, obj("seasons" to episodes(vod!!).groupBy { it.s("season") }.mapValues { (_, eps) ->
                eps.associate { it.s("episode") to obj("name" to it.s("name"), "metadata" to obj("portugueseTitleEpisode" to it.s("title"), "episodeNumber" to it["episode"])) } }.ifEmpty { null }))
            "POST vod/*/time" -> { state["$email/time/$id"] = body["seconds"].asLong.toString(); json(200, JsonObject()) }
            "GET vod/*/purchase" -> json(200, obj("purchased" to (state["$email/bought/$id"] != null)))
            "POST email/confirm" -> json(200, obj("validated" to true))
            "POST language" -> body.s("language").takeIf { data["languages"].asJsonArray.contains(body["language"]) }?.let {
                state["$email/language"] = it; json(200, obj("language" to it)) } ?: json(400, msg("Language not offered"))
            else -> null
        }
    }

    /** Playlists and segments; the entry playlist/manifest needs a valid token in t=. */
    private fun media(p: List<String>, t: String?): Reply? {
        if (failing && p[1] == "v") return json(500, msg("Media failure"))
        val item = (if (p[1] == "v") titles.find { it.s("name") == p[2] } else channels.find { it.s("id") == p[2] }) ?: return null
        val n = (item["duration"]?.asInt ?: 30) / 10
        val aonly = item.s("aonly") == "true"
        val stem = p.last().substringBeforeLast(".")
        return when {
            stem in listOf("playlist", "manifest") && owner(t) == null -> json(401, msg("Invalid or expired token"))
            p.last() == "playlist.m3u8" -> text("application/vnd.apple.mpegurl", multivariant(aonly))
            p.last() == "manifest.mpd" -> text("application/dash+xml", mpd(n))
            p.last().endsWith(".m3u8") -> text("application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                (0 until n).joinToString("") { "#EXTINF:10.0,\n$stem-$it.${if (stem.startsWith("subs")) "vtt" else "ts"}\n" } + "#EXT-X-ENDLIST\n")
            p.last().endsWith(".vtt") -> stem.split("-").let { s -> s.getOrNull(2)?.toInt().let { text("text/vtt", vtt(s[1], it ?: 0, it?.plus(1) ?: n)) } }
            p.last().endsWith(".ts") -> Reply(200, "video/mp2t", ts(stem.substringAfterLast("-").toLong() * 900_000))
            else -> null
        }
    }

    // A track NAME goes out as the app reads it back: each byte of its UTF-8 form as one character.
    private fun multivariant(aonly: Boolean) = "#EXTM3U\n#EXT-X-INDEPENDENT-SEGMENTS\n" + langs.mapIndexed { i, (l, name) ->
        val flags = "NAME=\"${String(name.toByteArray(), Charsets.ISO_8859_1)}\",LANGUAGE=\"$l\",DEFAULT=${if (i == 0) "YES" else "NO"},AUTOSELECT=YES"
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",$flags,URI=\"audio-$l.m3u8\"\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",$flags,URI=\"subs-$l.m3u8\"\n"
    }.joinToString("") + (if (aonly) "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\"" else "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"") +
        ",AUDIO=\"audio\",SUBTITLES=\"subs\"\nmain.m3u8\n"

    private fun mpd(n: Int) = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" " +
        "minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT${n * 10}S\"><Period>\n" +
        "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401e\"><SegmentTemplate media=\"main-\$Number\$.m4s\" duration=\"10\" startNumber=\"0\"/><Representation id=\"main\" bandwidth=\"800000\" width=\"640\" height=\"360\"/></AdaptationSet>\n" +
        langs.joinToString("") { (l, _) -> "<AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" lang=\"$l\"><SegmentTemplate media=\"audio-$l-\$Number\$.m4s\" duration=\"10\" startNumber=\"0\"/><Representation id=\"audio-$l\" bandwidth=\"128000\"/></AdaptationSet>\n" +
            "<AdaptationSet mimeType=\"text/vtt\" lang=\"$l\"><Representation id=\"subs-$l\" bandwidth=\"1000\"><BaseURL>subs-$l.vtt</BaseURL></Representation></AdaptationSet>\n"
        } + "</Period></MPD>\n"

    private fun vtt(lang: String, from: Int, to: Int) = "WEBVTT\n\n" + (from until to).joinToString("") { "${time(it * 10 + 1)} --> ${time(it * 10 + 9)}\n[$lang] ${it + 1}\n\n" }
    private fun time(s: Int) = "%02d:%02d.000".format(s / 60, s % 60)

    /** MPEG-TS segment: PAT, PMT with one ID3 stream (PID 0x100) and an empty PES carrying the segment's PTS. */
    private fun ts(pts: Long): ByteArray {
        val stamp = listOf(pts shr 29 and 0x0E or 0x21, pts shr 22, pts shr 14 or 1, pts shr 7, pts shl 1 or 1).map { it.toInt() and 0xFF }
        return packet(0, section(listOf(0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0))) +
            packet(0x1000, section(listOf(2, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0, 0xF0, 0, 0x15, 0xE1, 0, 0xF0, 0))) +
            packet(0x100, listOf(0, 0, 1, 0xBD, 0, 8, 0x80, 0x80, 5) + stamp)
    }

    private fun packet(pid: Int, payload: List<Int>) = ByteArray(188) { -1 }.also { b ->
        (listOf(0x47, 0x40 or (pid shr 8), pid and 0xFF, 0x10) + payload).forEachIndexed { i, v -> b[i] = v.toByte() }
    }

    /** Pointer field, the section and its CRC-32/MPEG-2. */
    private fun section(s: List<Int>): List<Int> {
        var crc = -1
        for (v in s) { crc = crc xor (v shl 24); repeat(8) { crc = if (crc < 0) crc shl 1 xor 0x04C11DB7 else crc shl 1 } }
        return listOf(0) + s + (0..3).map { crc shr 24 - 8 * it and 0xFF }
    }

    private fun owner(token: String?) = tokens[token ?: ""]?.takeIf { it.second > System.currentTimeMillis() }?.first
    private fun issue(email: String) = UUID.randomUUID().toString().also { tokens[it] = email to System.currentTimeMillis() + data["lifetime"].asLong * 1000 }
    private fun episodes(v: JsonObject) = titles.filter { it["series"] != null && it.s("series") == (v.s("series") ?: v.s("name")) }
    private fun user(u: JsonObject) = u.deepCopy().apply { remove("password"); addProperty("language", state["${u.s("email")}/language"] ?: u.s("language")) }
    private fun list(key: String) = CopyOnWriteArrayList(data[key].asJsonArray.map { it.asJsonObject })
    private fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun obj(vararg kv: Pair<String, Any?>): JsonElement = gson.toJsonTree(mapOf(*kv))
    private fun msg(m: String) = obj("message" to m)
    private fun json(code: Int, o: Any?) = Reply(code, "application/json; charset=utf-8", gson.toJson(o).toByteArray())
    private fun text(type: String, s: String) = Reply(200, type, s.toByteArray())
}
