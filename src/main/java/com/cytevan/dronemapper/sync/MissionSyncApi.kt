package com.cytevan.dronemapper.sync

import android.content.Context
import com.cytevan.dronemapper.account.AccountApi
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

/**
 * Client for the website's mission library, flight sessions, stockpile jobs and account settings.
 * Every call goes through [AccountApi]'s request code: same base URL, bearer session token, JSON
 * handling and [com.cytevan.dronemapper.account.AccountApiException] on failure.
 */
object MissionSyncApi {

    /** Missions and progress changed after server time [since], with the new "server_time". */
    fun changes(ctx: Context, since: Double): JSONObject =
        call(ctx, "GET", "/missions/changes?since=$since")

    /** Save a mission; a fixed [id] or [name] updates the same row. Returns the stored row. */
    fun saveMission(ctx: Context, missionJson: JSONObject, id: String?, name: String?): JSONObject {
        val body = JSONObject().put("mission", missionJson)
        id?.let { body.put("id", it) }
        name?.let { body.put("name", it) }
        return call(ctx, "POST", "/missions", body)
    }

    fun getMission(ctx: Context, id: String): JSONObject = call(ctx, "GET", "/missions/${seg(id)}")

    fun deleteMission(ctx: Context, id: String): JSONObject = call(ctx, "DELETE", "/missions/${seg(id)}")

    fun putProgress(ctx: Context, id: String, progress: JSONObject): JSONObject =
        call(ctx, "PUT", "/missions/${seg(id)}/progress", progress)

    /** The account's settings, under "settings". */
    fun getSettings(ctx: Context): JSONObject = call(ctx, "GET", "/settings")

    fun putSettings(ctx: Context, settings: JSONObject): JSONObject =
        call(ctx, "PUT", "/settings", JSONObject().put("settings", settings))

    /** Open a flight session for a mission; the answer carries its "id". */
    fun startFlight(ctx: Context, missionId: String): JSONObject =
        call(ctx, "POST", "/flights", JSONObject().put("mission_id", missionId))

    fun stopFlight(ctx: Context, flightId: String): JSONObject =
        call(ctx, "POST", "/flights/${seg(flightId)}/stop", JSONObject())

    fun uploadFlightMedia(
        ctx: Context, flightId: String, bytes: ByteArray, filename: String, mime: String, kind: String,
    ): JSONObject = AccountApi.request(
        ctx, "POST", "/flights/${seg(flightId)}/media", null, authed = true,
        rawBody = multipart(mapOf("kind" to kind), "file", listOf(Triple(filename, mime, bytes))),
    )

    /** The account's stockpile jobs, under "jobs". */
    fun listStockpileJobs(ctx: Context): JSONObject = call(ctx, "GET", "/stockpile/jobs")

    /** Upload photos (file name to bytes) to a job in one multipart request. */
    fun uploadStockpilePhotos(ctx: Context, jobId: String, files: List<Pair<String, ByteArray>>): JSONObject =
        AccountApi.request(
            ctx, "POST", "/stockpile/jobs/${seg(jobId)}/photos", null, authed = true,
            rawBody = multipart(emptyMap(), "photos", files.map { Triple(it.first, "image/jpeg", it.second) }),
        )

    fun buildStockpileMosaic(ctx: Context, jobId: String): JSONObject =
        call(ctx, "POST", "/stockpile/jobs/${seg(jobId)}/mosaic", JSONObject())

    fun processStockpileJob(ctx: Context, jobId: String): JSONObject =
        call(ctx, "POST", "/stockpile/jobs/${seg(jobId)}/process", JSONObject())

    fun computeStockpileVolume(ctx: Context, jobId: String): JSONObject =
        call(ctx, "POST", "/stockpile/jobs/${seg(jobId)}/volume", JSONObject())

    private fun call(ctx: Context, method: String, path: String, json: JSONObject? = null): JSONObject =
        AccountApi.request(ctx, method, path, json, authed = true)

    private fun seg(id: String): String = URLEncoder.encode(id, "UTF-8").replace("+", "%20")

    /** multipart/form-data: plain [fields], then each file (name, mime, bytes) under [fileField]. */
    private fun multipart(
        fields: Map<String, String>, fileField: String, files: List<Triple<String, String, ByteArray>>,
    ): Pair<String, ByteArray> {
        val boundary = "----dronemapper" + UUID.randomUUID().toString().replace("-", "")
        val out = ByteArrayOutputStream()
        fun text(s: String) = out.write(s.toByteArray(StandardCharsets.UTF_8))
        for ((name, value) in fields) {
            text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        for ((filename, mime, bytes) in files) {
            text("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"$filename\"\r\n")
            text("Content-Type: $mime\r\n\r\n")
            out.write(bytes)
            text("\r\n")
        }
        text("--$boundary--\r\n")
        return "multipart/form-data; boundary=$boundary" to out.toByteArray()
    }
}
