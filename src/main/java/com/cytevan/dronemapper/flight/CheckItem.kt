/*
 * Immutable result of one named check: pass or fail, plus detail text.
 */
package com.cytevan.dronemapper.flight

data class CheckItem(val name: String, val ok: Boolean, val detail: String)
