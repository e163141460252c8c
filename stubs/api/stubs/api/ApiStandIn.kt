/*
 * Stands in for the mapping website's HTTP JSON API, which can't be had here: accounts, the mission
 * library with progress and settings, flight sessions with media, and stockpile jobs. All state is
 * in memory and lost on stop; it listens on 127.0.0.1 only. For the tests and for local runs of the
 * app (point the system property `dronemapper.api.base` at [ApiStandIn.baseUrl]).
 */
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refusal: sent as [code] with {"detail": [detail]}. */
internal class ApiError(val code: Int, val detail: String) : Exception(detail)

/** A trimmed, non-blank string field, or null (org.json reads a JSON null back as "null"). */
internal fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

internal fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"

internal class Account(val username: String, private val salt: ByteArray, private var hash: ByteArray) {
    val missions = LinkedHashMap<String, MissionRow>()
    var settings = JSONObject()
    val flights = LinkedHashMap<String, Flight>()
    val jobs = LinkedHashMap<String, StockpileJob>()

    fun checks(password: String) = MessageDigest.isEqual(hash, hash(salt, password))
    fun setPassword(password: String) { hash = hash(salt, password) }
    fun json(): JSONObject =
        JSONObject().put("username", username).put("is_admin", false).put("mosaic_enabled", false)

    companion object {
        fun hash(salt: ByteArray, password: String): ByteArray =
            MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray(UTF_8))
    }
}

internal class MissionRow(val id: String) {
    var name = ""
    var mission: JSONObject? = null
    var version = 0
    var updatedAt = 0.0
    var deleted = false
    var progress: JSONObject? = null

    fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
        .apply { mission?.let { put("mission", it) } }
        .put("updated_at", updatedAt).put("version", version).put("deleted", deleted)
        .apply { progress?.let { put("progress", it) } }
}

internal class Media(val id: String, val kind: String, val filename: String, val mime: String, val bytes: ByteArray)

internal class Flight(val id: String, val missionId: String, val startedAt: Double) {
    var stoppedAt: Double? = null
    val media = mutableListOf<Media>()
}

private class Call(
    val args: List<String>, val query: Map<String, String>, val body: ByteArray, val contentType: String?,
    val token: String?, private val account: Account?,
) {
    val acct: Account get() = account ?: throw ApiError(401, "Sign in required.")
    fun json(): JSONObject = if (body.isEmpty()) JSONObject() else try {
        JSONObject(String(body, UTF_8))
    } catch (_: JSONException) {
        throw ApiError(400, "The request body is not a valid JSON object.")
    }
}

private class Route(val method: String, path: String, val authed: Boolean, val handle: (Call) -> JSONObject) {
    val pattern = Regex(path.replace("*", "([^/]+)"))
}

class ApiStandIn(stageSeconds: Double = 3.0) {
    private val lock = Any()
    internal val users = HashMap<String, Account>() // by lower-cased username
    private val tokens = HashMap<String, Account>()
    private val stockpile = Stockpile(stageSeconds)
    private val random = SecureRandom()
    private var lastTime = 0.0
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** `http://127.0.0.1:<port>/api`, once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "The API stand-in is not started." }.address.port}/api"

    /** Listens on 127.0.0.1:[port] (0 picks a free port). */
    fun start(port: Int = 0): ApiStandIn {
        check(server == null) { "The API stand-in is already started." }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { serve(it) }
            this.executor = pool
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Server time: seconds since the epoch, strictly increasing over every write and read of it. */
    private fun tick(): Double {
        lastTime = maxOf(System.currentTimeMillis() / 1000.0, lastTime + 0.001)
        return lastTime
    }

    private val routes = listOf(
        Route("POST", "/auth/signup", false) { signup(it.json()) },
        Route("POST", "/auth/login", false) { login(it.json()) },
        Route("GET", "/auth/me", true) { JSONObject().put("authenticated", true).put("user", it.acct.json()) },
        Route("POST", "/auth/logout", true) { tokens.remove(it.token); JSONObject().put("ok", true) },
        Route("POST", "/auth/password", true) { changePassword(it.acct, it.json()) },
        Route("POST", "/auth/delete", true) { deleteAccount(it.acct, it.json()) },
        Route("GET", "/missions/changes", true) { changes(it.acct, it.query["since"]) },
        Route("POST", "/missions", true) { saveMission(it.acct, it.json()) },
        Route("GET", "/missions/*", true) { liveMission(it.acct, it.args[0]).json() },
        Route("DELETE", "/missions/*", true) { deleteMission(it.acct, it.args[0]) },
        Route("PUT", "/missions/*/progress", true) { putProgress(it.acct, it.args[0], it.json()) },
        Route("GET", "/settings", true) { JSONObject().put("settings", it.acct.settings) },
        Route("PUT", "/settings", true) { putSettings(it.acct, it.json()) },
        Route("POST", "/flights", true) { startFlight(it.acct, it.json()) },
        Route("POST", "/flights/*/stop", true) { stopFlight(it.acct, it.args[0]) },
        Route("POST", "/flights/*/media", true) { addMedia(it.acct, it.args[0], parseMultipart(it.contentType, it.body)) },
        Route("GET", "/stockpile/jobs", true) { stockpile.list(it.acct) },
        Route("POST", "/stockpile/jobs/*/photos", true) { stockpile.addPhotos(it.acct, it.args[0], parseMultipart(it.contentType, it.body)) },
        Route("POST", "/stockpile/jobs/*/mosaic", true) { stockpile.mosaic(it.acct, it.args[0]) },
        Route("POST", "/stockpile/jobs/*/volume", true) { stockpile.volume(it.acct, it.args[0]) },
        Route("POST", "/stockpile/jobs/*/process", true) { stockpile.process(it.acct, it.args[0]) },
    )

    // ── HTTP ──────────────────────────────────────────────────────────

    private fun serve(ex: HttpExchange) {
        val (code, answer) = try {
            200 to dispatch(ex)
        } catch (e: ApiError) {
            e.code to JSONObject().put("detail", e.detail)
        } catch (e: Exception) {
            500 to JSONObject().put("detail", "The API stand-in failed: $e")
        }
        val bytes = answer.toString().toByteArray(UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): JSONObject {
        val body = ex.requestBody.use { it.readBytes() }
        val raw = ex.requestURI.rawPath
        if (!raw.startsWith("/api/")) throw ApiError(404, "There is no such API path.")
        val path = raw.removePrefix("/api")
        val found = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
        if (found.isEmpty()) throw ApiError(404, "There is no such API path.")
        val (route, match) = found.firstOrNull { it.first.method == ex.requestMethod }
            ?: throw ApiError(405, "This path does not take ${ex.requestMethod}.")
        // '+' is a literal plus in a path; only %XX escapes are decoded.
        val args = match.groupValues.drop(1).map { URLDecoder.decode(it.replace("+", "%2B"), UTF_8) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('='), UTF_8)
        }
        val token = ex.requestHeaders.getFirst("Authorization")
            ?.let { Regex("(?i)^\\s*Bearer\\s+(\\S+)\\s*$").find(it)?.groupValues?.get(1) }
        synchronized(lock) {
            val account = token?.let { tokens[it] }
            if (route.authed && account == null) throw ApiError(401, "Sign in required.")
            return route.handle(Call(args, query, body, ex.requestHeaders.getFirst("Content-Type"), token, account))
        }
    }

    // ── accounts ──────────────────────────────────────────────────────

    private fun session(account: Account): JSONObject {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
        tokens[token] = account
        return JSONObject().put("token", token).put("user", account.json())
    }

    private fun signup(body: JSONObject): JSONObject {
        // "website" is a hidden field that people leave empty; anything in it means a bot.
        if (body.str("website") != null) throw ApiError(400, "Sign-up was refused.")
        val username = body.str("username")
        val password = if (body.isNull("password")) "" else body.optString("password")
        if (username == null || password.isEmpty()) throw ApiError(400, "Enter a username and a password.")
        if (password.length < 10) throw ApiError(400, "The password must be at least 10 characters long.")
        if (users.containsKey(username.lowercase())) throw ApiError(409, "That username is taken.")
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val account = Account(username, salt, Account.hash(salt, password))
        users[username.lowercase()] = account
        return session(account)
    }

    private fun login(body: JSONObject): JSONObject {
        val account = body.str("username")?.let { users[it.lowercase()] }
        if (account == null || !account.checks(body.optString("password"))) {
            throw ApiError(401, "Wrong username or password.")
        }
        return session(account)
    }

    private fun changePassword(account: Account, body: JSONObject): JSONObject {
        if (!account.checks(body.optString("current_password"))) throw ApiError(403, "The current password is wrong.")
        val fresh = if (body.isNull("new_password")) "" else body.optString("new_password")
        if (fresh.length < 10) throw ApiError(400, "The new password must be at least 10 characters long.")
        account.setPassword(fresh)
        return JSONObject().put("user", account.json())
    }

    private fun deleteAccount(account: Account, body: JSONObject): JSONObject {
        if (!account.checks(body.optString("password"))) throw ApiError(403, "The password is wrong, so the account was kept.")
        // Missions, progress, settings, flights with their media and stockpile jobs with their
        // photos all hang off the account, so they go with it.
        users.remove(account.username.lowercase())
        tokens.values.removeAll { it === account }
        return JSONObject().put("ok", true)
    }

    // ── mission library and settings ──────────────────────────────────

    private fun liveMission(account: Account, id: String): MissionRow =
        account.missions[id]?.takeIf { !it.deleted } ?: throw ApiError(404, "There is no mission with that id.")

    private fun saveMission(account: Account, body: JSONObject): JSONObject {
        val mission = body.optJSONObject("mission") ?: throw ApiError(400, "The request needs a \"mission\" object.")
        val id = body.str("id")
        val name = body.str("name") ?: mission.str("name") ?: "Untitled survey"
        val row = if (id != null) account.missions.getOrPut(id) { MissionRow(id) }
        else account.missions.values.firstOrNull { !it.deleted && it.name == name }
            ?: MissionRow(UUID.randomUUID().toString()).also { account.missions[it.id] = it }
        row.name = name
        row.mission = mission
        row.version += 1
        row.updatedAt = tick()
        row.deleted = false
        stockpile.missionSaved(account, row)
        return row.json()
    }

    private fun deleteMission(account: Account, id: String): JSONObject {
        val row = liveMission(account, id)
        row.deleted = true
        row.mission = null
        row.progress = null
        row.version += 1
        row.updatedAt = tick()
        account.jobs.remove(id)
        return JSONObject().put("ok", true)
    }

    private fun putProgress(account: Account, id: String, progress: JSONObject): JSONObject {
        val row = liveMission(account, id)
        row.progress = progress.put("mission_id", id).put("updated_at", tick())
        return progress
    }

    private fun changes(account: Account, sinceText: String?): JSONObject {
        val since = (sinceText ?: "0").toDoubleOrNull() ?: throw ApiError(400, "\"since\" must be a server time in seconds.")
        val rows = account.missions.values.filter { it.updatedAt > since }
        val progress = account.missions.values.mapNotNull { it.progress }.filter { it.optDouble("updated_at") > since }
        return JSONObject()
            .put("missions", JSONArray(rows.map { it.json() }))
            .put("progress", JSONArray(progress))
            .put("server_time", tick())
    }

    private fun putSettings(account: Account, body: JSONObject): JSONObject {
        account.settings = body.optJSONObject("settings") ?: throw ApiError(400, "The request needs a \"settings\" object.")
        return JSONObject().put("settings", account.settings)
    }

    // ── flight sessions ───────────────────────────────────────────────

    private fun flight(account: Account, id: String) =
        account.flights[id] ?: throw ApiError(404, "There is no flight with that id.")

    private fun startFlight(account: Account, body: JSONObject): JSONObject {
        val missionId = body.str("mission_id") ?: throw ApiError(400, "The request needs a \"mission_id\".")
        liveMission(account, missionId)
        val flight = Flight(UUID.randomUUID().toString(), missionId, tick())
        account.flights[flight.id] = flight
        return JSONObject().put("id", flight.id).put("mission_id", missionId).put("started_at", flight.startedAt)
    }

    private fun stopFlight(account: Account, id: String): JSONObject {
        val flight = flight(account, id)
        val stoppedAt = flight.stoppedAt ?: tick().also { flight.stoppedAt = it }
        return JSONObject().put("id", id).put("stopped_at", stoppedAt)
    }

    private fun addMedia(account: Account, id: String, parts: List<Part>): JSONObject {
        val flight = flight(account, id)
        val kind = parts.firstOrNull { it.name == "kind" && it.filename == null }?.text?.trim()
        if (kind.isNullOrEmpty()) throw ApiError(400, "The upload needs a \"kind\" field.")
        val file = parts.firstOrNull { it.name == "file" && it.filename != null }
            ?: throw ApiError(400, "The upload needs a file in a \"file\" field.")
        val media = Media(UUID.randomUUID().toString(), kind, file.filename!!, file.contentType ?: "application/octet-stream", file.data)
        flight.media += media
        return JSONObject().put("id", media.id).put("kind", kind).put("filename", media.filename).put("size", media.bytes.size)
    }
}

/** Runs the stand-in on port args[0] (default 8765), stage length args[1] seconds, until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.let { it.toIntOrNull() ?: error("The port must be a number, not \"$it\".") } ?: 8765
    val stageSeconds = args.getOrNull(1)?.let { it.toDoubleOrNull() ?: error("The stage length must be a number of seconds.") } ?: 3.0
    val api = ApiStandIn(stageSeconds).start(port)
    println(api.baseUrl)
    Thread.currentThread().join()
}
