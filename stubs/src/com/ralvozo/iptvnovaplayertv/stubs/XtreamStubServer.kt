// Stand-in for an IPTV provider's Xtream Codes server, for tests and the start command: it speaks the player API
// (/player_api.php) from catalogue.json and serves a small real media file on the stream paths.
package com.ralvozo.iptvnovaplayertv.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class XtreamStubServer(
    val username: String = "demo",
    val password: String = "demo"
) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val catalogue: JsonObject = resource("catalogue.json").reader(Charsets.UTF_8)
        .use { JsonParser.parseReader(it).asJsonObject }
    private val mp4: ByteArray = resource("sample.mp4").use { it.readBytes() }
    private val ts: ByteArray = resource("sample.ts").use { it.readBytes() }
    private val createdAt = System.currentTimeMillis() / 1000
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: error("server not started")}"

    fun start(): XtreamStubServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", (e.message ?: "error").toByteArray())
            } finally {
                ex.close()
            }
        }
        executor = Executors.newCachedThreadPool().also { http.executor = it }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun resource(name: String) =
        XtreamStubServer::class.java.getResourceAsStream(name) ?: error("missing stub resource $name")

    private fun handle(ex: HttpExchange) {
        // From the raw request line, so that a doubled slash ("http://host:port//live/...") still finds its path.
        val parts = ex.requestURI.toString().substringBefore('?').split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, "UTF-8") }
        when {
            parts == listOf("player_api.php") -> playerApi(ex)
            parts.size == 4 && parts[0] in setOf("live", "movie", "series") -> media(ex, parts)
            else -> send(ex, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
        return listOfNotNull(ex.requestURI.rawQuery, body).joinToString("&").split('&')
            .filter { it.isNotEmpty() }
            .associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
    }

    private fun playerApi(ex: HttpExchange) {
        val p = params(ex)
        val answer: JsonElement = if (p["username"] != username || p["password"] != password) {
            JsonObject().apply { add("user_info", JsonObject().apply { addProperty("auth", 0) }) }
        } else when (p["action"]) {
            null, "" -> accountInfo()
            "get_live_categories" -> catalogue["live_categories"]
            "get_vod_categories" -> catalogue["vod_categories"]
            "get_series_categories" -> catalogue["series_categories"]
            "get_live_streams" -> streams("live_streams", p["category_id"], "live")
            "get_vod_streams" -> streams("vod_streams", p["category_id"], "movie")
            "get_series" -> streams("series", p["category_id"], "series")
            "get_vod_info" -> vodInfo(p["vod_id"])
            "get_series_info" -> seriesInfo(p["series_id"])
            else -> JsonArray()
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray(Charsets.UTF_8))
    }

    private fun accountInfo(): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val user = JsonObject().apply {
            addProperty("username", username)
            addProperty("password", password)
            addProperty("message", "")
            addProperty("auth", 1)
            addProperty("status", "Active")
            // The expiry is always one year after the request, with one allowed connection and
            // none active, whereas a real provider reports the account's own stored expiry and
            // connection counts.
            addProperty("exp_date", (now + 365L * 86400).toString())
            addProperty("is_trial", "0")
            addProperty("active_cons", "0")
            addProperty("created_at", createdAt.toString())
            addProperty("max_connections", "1")
            add("allowed_output_formats", JsonArray().apply { add("ts") })
        }
        val info = JsonObject().apply {
            addProperty("url", "127.0.0.1")
            addProperty("port", server!!.address.port.toString())
            addProperty("https_port", "")
            addProperty("server_protocol", "http")
            addProperty("rtmp_port", "")
            addProperty("timezone", "Europe/Paris")
            addProperty("timestamp_now", now)
            addProperty("time_now", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
        }
        return JsonObject().apply { add("user_info", user); add("server_info", info) }
    }

    /** The listed entries of [key], without their detail parts, numbered, filtered by category when given. */
    private fun streams(key: String, categoryId: String?, type: String): JsonArray {
        val out = JsonArray()
        catalogue[key].asJsonArray.map { it.asJsonObject }
            .filter { categoryId.isNullOrEmpty() || it["category_id"].asString == categoryId }
            .forEachIndexed { i, entry ->
                out.add(entry.deepCopy().apply {
                    remove("info"); remove("episodes")
                    addProperty("num", i + 1)
                    if (type != "series") addProperty("stream_type", type)
                })
            }
        return out
    }

    private fun find(key: String, idField: String, id: String?): JsonObject? =
        catalogue[key].asJsonArray.map { it.asJsonObject }.firstOrNull { it[idField].asString == id }

    private fun vodInfo(vodId: String?): JsonObject {
        val movie = find("vod_streams", "stream_id", vodId)
            ?: return JsonObject().apply { add("info", JsonObject()); add("movie_data", JsonObject()) }
        val info = JsonObject().apply {
            for (field in listOf("plot", "cast", "director", "genre", "releasedate")) addProperty(field, "")
            addProperty("name", movie["name"].asString)
            addProperty("movie_image", movie["stream_icon"]?.asString ?: "")
            addProperty("rating", movie["rating"].asString)
            // The duration is fixed at ten seconds for every film to match the sample file, and
            // plot, cast, director, genre and release date default to empty unless the catalogue
            // entry's info supplies them; a real provider reports each film's own details.
            addProperty("duration", "00:00:10")
            addProperty("duration_secs", MEDIA_SECONDS)
            movie["info"]?.asJsonObject?.entrySet()?.forEach { (k, v) -> add(k, v) }
        }
        val data = JsonObject().apply {
            for (field in listOf("stream_id", "name", "added", "category_id", "container_extension")) add(field, movie[field])
        }
        return JsonObject().apply { add("info", info); add("movie_data", data) }
    }

    private fun seriesInfo(seriesId: String?): JsonObject {
        val series = find("series", "series_id", seriesId)
        val episodes = series?.get("episodes")?.asJsonObject?.deepCopy() ?: JsonObject()
        val seasons = JsonArray()
        for ((season, list) in episodes.entrySet()) {
            list.asJsonArray.map { it.asJsonObject }.forEach { episode ->
                episode.addProperty("season", season.toInt())
                episode["info"]?.asJsonObject?.let { if (!it.has("movie_image")) it.add("movie_image", series!!["cover"]) }
            }
            seasons.add(JsonObject().apply {
                addProperty("season_number", season.toInt())
                addProperty("name", "Saison $season")
                addProperty("episode_count", list.asJsonArray.size())
                addProperty("cover", series!!["cover"].asString)
            })
        }
        val info = series?.deepCopy()?.apply { remove("episodes") } ?: JsonObject()
        return JsonObject().apply { add("seasons", seasons); add("info", info); add("episodes", episodes) }
    }

    /** /live|movie|series/U/P/ID.EXT: the MPEG-TS file for live, the MP4 otherwise; Range requests honoured. */
    private fun media(ex: HttpExchange, parts: List<String>) {
        if (parts[1] != username || parts[2] != password) {
            send(ex, 403, "text/plain", "Forbidden".toByteArray())
            return
        }
        // Every live path gets the same MPEG-TS bytes, and every movie or series path gets the
        // same MP4, whatever ID and extension it names; a real provider streams the item the ID
        // refers to.
        val (bytes, type) = if (parts[0] == "live") ts to "video/mp2t" else mp4 to "video/mp4"
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range")?.trim() ?: "")
        if (range == null) {
            send(ex, 200, type, bytes)
            return
        }
        val (a, b) = range.destructured
        val size = bytes.size
        val start = if (a.isEmpty()) (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toInt(), size - 1)
        if (start >= size || start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            send(ex, 416, type, ByteArray(0))
            return
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        send(ex, 206, type, bytes.copyOfRange(start, end + 1))
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    companion object {
        /** Length of sample.mp4 (sample.ts lasts 5 s): over the 5 s under which the app saves no watch progress. */
        const val MEDIA_SECONDS = 10
    }
}

