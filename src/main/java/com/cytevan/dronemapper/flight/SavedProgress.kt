/*
 * Immutable record of how far a named mission got and where it stopped.
 */
package com.cytevan.dronemapper.flight

data class SavedProgress(
    val missionName: String,
    val lastCompletedLine: Int,
    val lastPhotoIndex: Int,
    val lastLat: Double,
    val lastLon: Double,
    val savedAt: Long
)
