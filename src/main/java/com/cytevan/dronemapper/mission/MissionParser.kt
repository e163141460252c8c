/*
 * Turns mission JSON text into a Mission by checking a format tag, then reading nested objects and
 * arrays with a mix of strict and lenient lookups. Strict getters such as getJSONObject, getDouble
 * and getString throw JSONException when a key is missing or can't be converted, so settings,
 * computed, photoTriggers, rth, waypoints and a few numbers are mandatory. The opt getters fill in
 * defaults instead, several of them taken from BatteryBudget constants. Private helpers each
 * convert one array into a list, and every helper except the waypoint one returns an empty list
 * for an absent array. The untouched input text is kept on the result as rawJson.
 */
package com.cytevan.dronemapper.mission

import com.cytevan.dronemapper.flight.BatteryBudget
import org.json.JSONArray
import org.json.JSONObject

/** Parses a drone-mapper mission JSON document back into a [Mission]. */
object MissionParser {

    /**
     * The root "format" key must equal this exactly; parse rejects anything else before reading
     * any other field.
     */
    const val FORMAT = "drone-mapper-mission"

    /** Parse mission JSON text into a domain [Mission]. Throws if it isn't one of ours. */
    fun parse(text: String): Mission {
        // The JSONObject constructor throws JSONException when the text is malformed or its top
        // level is not an object.
        val root = JSONObject(text)
        // A missing format key fails this check just as a different value does, throwing
        // IllegalArgumentException instead of JSONException.
        require(root.optString("format") == FORMAT) { "Not a drone-mapper mission file." }

        // All four objects are required: if one is absent, parsing throws before any Mission is
        // built, even though most of their fields would otherwise default.
        val s = root.getJSONObject("settings")
        val c = root.getJSONObject("computed")
        val trig = root.getJSONObject("photoTriggers")
        val rth = root.getJSONObject("rth")

        // The rth altitude falls back to the survey altitude from settings. A missing battery
        // object yields null rather than a BatteryInfo of defaults, while a present but empty one
        // gets all defaults with count 0.
        return Mission(
            format = root.getString("format"),
            version = root.optInt("version", 1),
            aircraft = root.optString("aircraft", "DJI Mavic Air 2"),
            name = root.optString("name", "Untitled survey"),
            polygon = jsonToPolygon(root.optJSONArray("polygon")),
            settings = Mission.Settings(
                altitudeM = s.getDouble("altitudeM"),
                frontOverlap = s.optDouble("frontOverlap", 0.75),
                sideOverlap = s.optDouble("sideOverlap", 0.70),
                speedMps = s.getDouble("speedMps"),
                gridAngleDeg = s.optDouble("gridAngleDeg", 0.0),
                crosshatch = s.optBoolean("crosshatch", false),
                headingMode = s.optString("headingMode", "along-line"),
                fixedHeadingDeg = s.optDouble("fixedHeadingDeg", 0.0),
                gimbalPitchDeg = s.optDouble("gimbalPitchDeg", -90.0),
                photoMode = s.optString("photoMode", "12MP")
            ),
            computed = Mission.Computed(
                gsdCmPerPx = c.optDouble("gsdCmPerPx", 0.0),
                lineSpacingM = c.optDouble("lineSpacingM", 0.0),
                triggerDistanceM = c.optDouble("triggerDistanceM", 0.0),
                photoCount = c.optInt("photoCount", 0),
                lineCount = c.optInt("lineCount", 0),
                pathLengthM = c.optDouble("pathLengthM", 0.0),
                estimatedFlightTimeSec = c.optDouble("estimatedFlightTimeSec", 0.0)
            ),
            waypoints = jsonToWaypoints(root.getJSONArray("waypoints")),
            photos = jsonToPhotos(root.optJSONArray("photos")),
            photoTriggers = Mission.PhotoTriggers(
                mode = trig.optString("mode", "distance"),
                distanceM = trig.getDouble("distanceM"),
                minIntervalSec = trig.optDouble("minIntervalSec", 2.0)
            ),
            rth = Mission.RthSettings(
                altitudeM = rth.optDouble("altitudeM", s.getDouble("altitudeM")),
                onAbort = rth.optBoolean("onAbort", true),
                onSignalLoss = rth.optBoolean("onSignalLoss", true),
                lowBatteryPercent = rth.optInt("lowBatteryPercent", BatteryBudget.AUTO_RTH_PERCENT)
            ),
            battery = root.optJSONObject("battery")?.let { b ->
                Mission.BatteryInfo(
                    capacityMah = b.optInt("capacityMah", BatteryBudget.CAPACITY_MAH),
                    ratedHoverMin = b.optDouble("ratedHoverMin", BatteryBudget.RATED_HOVER_MIN),
                    realisticEmptyMin = b.optDouble("realisticEmptyMin", BatteryBudget.REALISTIC_EMPTY_MIN),
                    reservePercent = b.optInt("reservePercent", BatteryBudget.RESERVE_PERCENT),
                    autoRthPercent = b.optInt("autoRthPercent", BatteryBudget.AUTO_RTH_PERCENT),
                    minStartPercent = b.optInt("minStartPercent", BatteryBudget.MIN_START_PERCENT),
                    usableMissionMin = b.optDouble("usableMissionMin", 19.6),
                    count = b.optInt("count", 0)
                )
            },
            segments = jsonToSegments(root.optJSONArray("segments")),
            rawJson = text
        )
    }

    /**
     * Every vertex needs both lat and lon or the whole parse throws; an absent polygon array gives
     * an empty outline.
     */
    private fun jsonToPolygon(arr: JSONArray?): List<Mission.GeoPoint> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Mission.GeoPoint>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            out.add(Mission.GeoPoint(p.getDouble("lat"), p.getDouble("lon")))
        }
        return out
    }

    /**
     * This helper takes a non-null array because parse fetches waypoints with getJSONArray, so a
     * missing list throws. A waypoint's index falls back to its array position, so the third entry
     * without an index gets 2.
     */
    private fun jsonToWaypoints(arr: JSONArray): List<Mission.Waypoint> {
        val out = mutableListOf<Mission.Waypoint>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                Mission.Waypoint(
                    index = o.optInt("index", i),
                    lat = o.getDouble("lat"),
                    lon = o.getDouble("lon"),
                    altM = o.getDouble("altM"),
                    headingDeg = o.optDouble("headingDeg", 0.0),
                    lineIndex = o.optInt("lineIndex", 0),
                    type = o.optString("type", "line-start")
                )
            )
        }
        return out
    }

    /**
     * batteryIndex falls back to array position, so three segments with no explicit index are
     * numbered 0, 1 and 2; line ranges default to 0.
     */
    private fun jsonToSegments(arr: JSONArray?): List<Mission.Segment> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Mission.Segment>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                Mission.Segment(
                    batteryIndex = o.optInt("batteryIndex", i),
                    lineStart = o.optInt("lineStart", 0),
                    lineEnd = o.optInt("lineEnd", 0),
                    lineCount = o.optInt("lineCount", 0),
                    estimatedFlightTimeSec = o.optDouble("estimatedFlightTimeSec", 0.0),
                    overBudget = o.optBoolean("overBudget", false)
                )
            )
        }
        return out
    }

    /**
     * Photo targets mirror waypoints without a type, but the array is optional, and each entry
     * still needs lat, lon and altM.
     */
    private fun jsonToPhotos(arr: JSONArray?): List<Mission.PhotoTarget> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Mission.PhotoTarget>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                Mission.PhotoTarget(
                    index = o.optInt("index", i),
                    lat = o.getDouble("lat"),
                    lon = o.getDouble("lon"),
                    altM = o.getDouble("altM"),
                    headingDeg = o.optDouble("headingDeg", 0.0),
                    lineIndex = o.optInt("lineIndex", 0)
                )
            )
        }
        return out
    }
}
