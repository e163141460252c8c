/*
 * Defines the fixed, ordered list of tutorial steps, plus the settings keys and index helpers that
 * the tutorial screen and store share. TutorialActivity reads steps by list index and moves
 * through them with nextIndex and prevIndex. TutorialStore writes the three SETTINGS_ keys into
 * the account settings object and reads them back, combining the result with its local flag
 * through isCompleted.
 */
package com.cytevan.dronemapper.tutorial

object Tutorial {
    /**
     * These are keys in the synced settings JSON, separate from the local preference keys in
     * TutorialStore. completionPayload writes all three, and completedFromSettings reads the first
     * two.
     */
    const val SETTINGS_COMPLETED = "tutorial_completed"
    const val SETTINGS_SKIPPED = "tutorial_skipped"
    /**
     * Holds seconds since the epoch with a fractional part, because completionPayload divides
     * currentTimeMillis by 1000.0.
     */
    const val SETTINGS_AT = "tutorial_completed_at"

    /**
     * Order matters because the activity shows steps by list index starting at 0. Only the last of
     * the 13 steps has finish = true, so Next on it ends the tour. Only the first and last steps
     * override the default Next label.
     */
    val steps: List<TutorialStep> = listOf(
        TutorialStep(
            id = "welcome",
            title = "Welcome to Drone Mapper",
            body = "This short tour shows you how to sign in, plan a flight, count " +
                "stockpiles, and keep the phone in sync with the website. You can skip it " +
                "and replay it later from Account Settings → Tutorial.",
            cta = "Start the tour",
        ),
        TutorialStep(
            id = "signin",
            title = "Sign in",
            body = "Use Log in or Sign up so missions, settings, and flight progress " +
                "stay with your account on the phone and the website.",
        ),
        TutorialStep(
            id = "locate",
            title = "Find My Drone",
            body = "Find My Drone (on the website) is how you search a stitched map for " +
                "a lost aircraft after you have a photo mosaic or orthophoto.",
        ),
        TutorialStep(
            id = "mosaic",
            title = "Photo Mosaic",
            body = "Photo Mosaic keeps the existing mapping tools: load a DSM or " +
                "orthophoto, or drop in photos with GPS for a preview. Volume there still " +
                "needs a DSM.",
        ),
        TutorialStep(
            id = "stockpile-plan",
            title = "Stockpile Counting — plan",
            body = "Stockpile Counting is a guided job. First, draw the area around the " +
                "piles. The planner uses 80% front and 70% side overlap, and flies about " +
                "3 to 4 times the height of the tallest pile.",
        ),
        TutorialStep(
            id = "stockpile-pick",
            title = "Stockpile Counting — tap the piles",
            body = "Tap or click each stockpile on the map so the app knows which mounds " +
                "to measure. You can do this on the website or on the phone; it syncs " +
                "with your account.",
        ),
        TutorialStep(
            id = "stockpile-fly",
            title = "Stockpile Counting — fly and upload",
            body = "Load the plan here, fly the grid, then upload the photos. A job " +
                "needs at least 30 photos and stays under your account’s photo cap " +
                "(500 by default).",
        ),
        TutorialStep(
            id = "stockpile-mosaic",
            title = "Stockpile Counting — mosaic",
            body = "After the photos upload, the server builds a preview mosaic from " +
                "their GPS tags, the same way Photo Mosaic previews a set of photos.",
        ),
        TutorialStep(
            id = "stockpile-volume",
            title = "Stockpile Counting — volume",
            body = "Upload a DSM GeoTIFF from a photogrammetry export, then the app " +
                "measures each pile (the DSM minus a base plane) and shows the volume.",
        ),
        TutorialStep(
            id = "video",
            title = "Live video",
            body = "During a flight, this app can show the drone’s camera on the screen, " +
                "with battery, altitude, and photo progress on top. You can switch back " +
                "to numbers only if you need to.",
        ),
        TutorialStep(
            id = "sync",
            title = "Sync with the web dashboard",
            body = "Missions, settings, and flight progress stay in sync with the " +
                "website for the same account, about every 12 seconds. Changes you make " +
                "are sent right away, or queued if you are offline.",
        ),
        TutorialStep(
            id = "settings",
            title = "Settings and this tutorial",
            body = "Account Settings is where you change your password or delete only " +
                "your own account. You can replay this tutorial from there at any time.",
        ),
        TutorialStep(
            id = "first-mission",
            title = "Start your first mission",
            body = "Ready to start your first mission? Open My missions after you save " +
                "a plan on the website, or import a mission JSON, then fly a small " +
                "field first.",
            cta = "Start your first mission",
            finish = true,
        ),
    )

    /**
     * Completion from either source is enough: a null or false account flag still counts as done
     * when the local flag is true. For example, (null, true) gives true and (false, false) gives
     * false.
     */
    fun isCompleted(settingsCompleted: Boolean?, localCompleted: Boolean): Boolean =
        settingsCompleted == true || localCompleted

    /**
     * Clamps at the last step instead of wrapping, so with 13 steps nextIndex(11) is 12 and
     * nextIndex(12) stays 12.
     */
    fun nextIndex(current: Int): Int = (current + 1).coerceAtMost(steps.lastIndex)

    /**
     * Clamps at the first step, so prevIndex(0) stays 0; the activity also disables Back on step
     * 0.
     */
    fun prevIndex(current: Int): Int = (current - 1).coerceAtLeast(0)
}
