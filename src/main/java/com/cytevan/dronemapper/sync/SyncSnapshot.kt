/*
 * Pairs a since value with a map of synced missions keyed by string.
 */
package com.cytevan.dronemapper.sync

data class SyncSnapshot(
    val since: Double,
    val missions: Map<String, SyncedMission>,
)
