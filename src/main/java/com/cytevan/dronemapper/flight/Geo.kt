/*
 * Spherical-earth helpers on latitude and longitude in degrees: haversine distance in metres,
 * using the 6,378,137 m radius, initial bearing, and angle wrapping.
 */
package com.cytevan.dronemapper.flight

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val EARTH_RADIUS_M = 6_378_137.0

    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // Rounding can push the haversine term slightly outside 0 to 1, which would make asin
        // return NaN; the clamp on the next line prevents this.
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return EARTH_RADIUS_M * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // atan2 yields an angle from -180 to 180 degrees, which is wrapped to 0 to 360. For
        // example, heading east along the equator gives x = 0 and y > 0, so the bearing is 90.
        val y = sin(Math.toRadians(lon2 - lon1)) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
            sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(Math.toRadians(lon2 - lon1))
        return wrap360(Math.toDegrees(atan2(y, x)))
    }

    /** Wrap an angle to the range [-180, 180). */
    fun wrap180(deg: Double): Double = ((deg + 180) % 360 + 360) % 360 - 180

    /**
     * Kotlin's % keeps the sign of the dividend, so -90 % 360 = -90, which becomes 270, while 725
     * becomes 5.
     */
    fun wrap360(deg: Double): Double {
        val d = deg % 360.0
        return if (d < 0.0) d + 360.0 else d
    }
}
