package com.cytevan.dronemapper.flight

data class PreflightReport(val items: List<CheckItem>) {
    // Items named "Warning" are informational and don't block the mission.
    val allRequiredOk: Boolean get() = items.filter { it.name != "Warning" }.all { it.ok }
    /**
     * Each item renders as one line, such as "FAIL  GPS: 6 satellites (need 10+)".
     */
    fun text(): String = items.joinToString("\n") { "${if (it.ok) "OK  " else "FAIL"}  ${it.name}: ${it.detail}" }
}
