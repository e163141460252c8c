/*
 * One tutorial screen: its text, button label (default Next) and whether it ends the tour.
 */
package com.cytevan.dronemapper.tutorial

data class TutorialStep(
    val id: String,
    val title: String,
    val body: String,
    val target: String? = null,
    val cta: String = "Next",
    val finish: Boolean = false,
)
