/*
 * Stockpile jobs, as the app's StockpileActivity reads them. A job comes from saving a mission whose
 * JSON has a "stockpile" object {"piles": [{"name", "lat", "lon", "radius_m", "height_m"}, ...]}:
 * same id and name as the mission, its piles updated on each save, gone when the mission is deleted.
 *
 * The photogrammetry itself (matching photos, building the map and 3D surface) is what no served
 * package can do here, so this stand-in only moves through the stages with time and computes
 * volumes from the piles' own data (each pile a cone: pi * r^2 * h / 3).
 */
package stubs.api

import kotlin.math.PI
import org.json.JSONArray
import org.json.JSONObject

internal const val MOSAIC_MIN_PHOTOS = 30
internal const val ACCOUNT_PHOTO_CAP = 500
private val STAGES = listOf("queued", "matching_photos", "building_map", "building_surface", "computing_volume", "done")

internal class StockpileJob(val id: String, var name: String, var piles: JSONArray) {
    val photos = mutableListOf<Part>()
    var progress = "No photos yet: fly the plan, then upload at least $MOSAIC_MIN_PHOTOS photos."
    var mosaicPhotos: Int? = null
    var volumes: JSONObject? = null
    var processStart: Long? = null // System.nanoTime() when survey processing started
    var processPhotos = 0
    var processResult: String? = null // its closing sentence, once done
}

internal class Stockpile(private val stageSeconds: Double) {

    /** Called on every mission save: a stockpile mission makes or updates its job. */
    fun missionSaved(account: Account, row: MissionRow) {
        val marker = row.mission?.optJSONObject("stockpile") ?: return
        val piles = marker.optJSONArray("piles") ?: JSONArray()
        val job = account.jobs.getOrPut(row.id) { StockpileJob(row.id, row.name, piles) }
        job.name = row.name
        if (job.volumes != null && job.piles.toString() != piles.toString()) {
            job.volumes = null // they were computed for other piles
            job.progress = "The piles changed: compute the volumes again."
        }
        job.piles = piles
    }

    fun list(account: Account) = JSONObject().put("jobs", JSONArray(account.jobs.values.map { json(it) }))

    fun addPhotos(account: Account, id: String, parts: List<Part>): JSONObject {
        val job = job(account, id)
        val photos = parts.filter { it.name == "photos" && it.filename != null }
        if (photos.isEmpty()) throw ApiError(400, "Attach at least one photo in a \"photos\" field.")
        val room = ACCOUNT_PHOTO_CAP - account.jobs.values.sumOf { it.photos.size }
        if (photos.size > room) {
            throw ApiError(400, "Your account's cap is $ACCOUNT_PHOTO_CAP photos and only ${plural(room, "more photo")} " +
                (if (room == 1) "fits" else "fit") + "; this upload has ${photos.size}.")
        }
        job.photos += photos
        val n = job.photos.size
        val needed = if (n < MOSAIC_MIN_PHOTOS) "${MOSAIC_MIN_PHOTOS - n} more needed for a mosaic ($MOSAIC_MIN_PHOTOS at least)"
        else "enough to build the mosaic"
        val left = room - photos.size
        job.progress = "${plural(n, "photo")} uploaded; $needed. ${plural(left, "more photo")} " +
            (if (left == 1) "fits" else "fit") + " under your account's cap of $ACCOUNT_PHOTO_CAP."
        return JSONObject().put("photo_count", n).put("progress", job.progress)
    }

    fun mosaic(account: Account, id: String): JSONObject {
        val job = job(account, id)
        val n = job.photos.size
        if (n < MOSAIC_MIN_PHOTOS) throw ApiError(400, "A mosaic needs at least $MOSAIC_MIN_PHOTOS photos; this job has $n.")
        job.mosaicPhotos = n
        job.progress = "Preview mosaic built from ${plural(n, "photo")}."
        return JSONObject().put("progress", job.progress)
    }

    fun volume(account: Account, id: String): JSONObject {
        val job = job(account, id)
        computeVolumes(job)
        return JSONObject().put("volumes", job.volumes).put("progress", job.progress)
    }

    fun process(account: Account, id: String): JSONObject {
        val job = job(account, id)
        val n = job.photos.size
        if (n < MOSAIC_MIN_PHOTOS) throw ApiError(400, "Survey processing needs at least $MOSAIC_MIN_PHOTOS photos; this job has $n.")
        if (processing(job)?.optString("status") == "running") {
            throw ApiError(409, "Survey processing is already running for this job.")
        }
        job.processStart = System.nanoTime()
        job.processPhotos = n
        job.processResult = null
        return JSONObject().put("processing", processing(job))
    }

    private fun job(account: Account, id: String) =
        account.jobs[id] ?: throw ApiError(404, "There is no stockpile job with that id.")

    private fun json(job: StockpileJob): JSONObject {
        val processing = processing(job) // first, as finishing computes the volumes
        val n = job.photos.size
        val step = when {
            job.volumes != null -> "done"
            job.mosaicPhotos != null -> "volume"
            n >= MOSAIC_MIN_PHOTOS -> "mosaic"
            n > 0 -> "upload"
            else -> "fly"
        }
        return JSONObject().put("id", job.id).put("name", job.name).put("step", step).put("photo_count", n)
            .put("piles", job.piles).put("progress", job.progress)
            .apply { processing?.let { put("processing", it) } }
            .apply { job.volumes?.let { put("volumes", it) } }
    }

    /** Where survey processing is now, by the time elapsed since it started; null if never started. */
    private fun processing(job: StockpileJob): JSONObject? {
        val start = job.processStart ?: return null
        val total = stageSeconds * (STAGES.size - 1)
        val elapsed = (System.nanoTime() - start) / 1e9
        val done = elapsed >= total
        val stage = if (done) "done" else STAGES[(elapsed / stageSeconds).toInt().coerceAtMost(STAGES.size - 2)]
        if (done && job.processResult == null) {
            computeVolumes(job)
            job.processResult = "Survey processing done. ${job.progress}"
        }
        val progress = when (stage) {
            "queued" -> "Waiting for a processing slot."
            "matching_photos" -> "Matching ${plural(job.processPhotos, "photo")}."
            "building_map" -> "Building the map."
            "building_surface" -> "Building the 3D surface."
            "computing_volume" -> "Computing pile volumes."
            else -> job.processResult
        }
        return JSONObject()
            .put("stage", stage)
            .put("status", if (done) "done" else "running")
            .put("progress_pct", if (done) 100 else (elapsed / total * 100).toInt().coerceIn(0, 99))
            .put("elapsed_sec", minOf(elapsed, total).toInt())
            .put("progress", progress)
    }

    private fun computeVolumes(job: StockpileJob) {
        val out = JSONArray()
        var ok = 0
        for (i in 0 until job.piles.length()) {
            val pile = job.piles.optJSONObject(i) ?: continue
            val r = pile.optDouble("radius_m")
            val h = pile.optDouble("height_m")
            val row = JSONObject().put("name", pile.str("name") ?: "Pile ${i + 1}")
            if (r.isFinite() && h.isFinite() && r >= 0 && h >= 0) {
                ok++
                row.put("ok", true).put("fill_m3", PI * r * r * h / 3)
            } else {
                row.put("ok", false).put("error", "This pile needs a radius_m and a height_m (metres, 0 or more).")
            }
            out.put(row)
        }
        job.volumes = JSONObject().put("piles", out)
        val failed = out.length() - ok
        job.progress = "Volumes computed for ${plural(ok, "pile")}." +
            if (failed > 0) " ${plural(failed, "pile")} lacked a radius or height." else ""
    }
}
