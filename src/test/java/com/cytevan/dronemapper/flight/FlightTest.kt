/*
 * Drives the flight screen end to end under Robolectric. Each test caches the test mission, may
 * sign a pilot up and upload that mission, and brings the simulated aircraft up behind a
 * successful licence at the mission's first waypoint, before or after it opens FlightActivity.
 * Helpers press a button and confirm its dialog, then poll three things with waitFor, which runs
 * the main looper so background results land: the screen's progress text, the aircraft's own state
 * and the API's progress report for the mission. The controller field holds the open screen so the
 * @After teardown can close it, and tests that open a second screen close the first themselves.
 * Sign-in is cleared after each test, and each signedInWithMission call makes a new account.
 */
package com.cytevan.dronemapper.flight

import android.content.DialogInterface
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.cytevan.dronemapper.FlightActivity
import com.cytevan.dronemapper.DroneMapperApp
import com.cytevan.dronemapper.MissionCache
import com.cytevan.dronemapper.R
import com.cytevan.dronemapper.TestSupport
import com.cytevan.dronemapper.TestSupport.app
import com.cytevan.dronemapper.TestSupport.click
import com.cytevan.dronemapper.TestSupport.text
import com.cytevan.dronemapper.TestSupport.waitFor
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.dji.DjiKit
import com.cytevan.dronemapper.mission.MissionParser
import com.cytevan.dronemapper.sync.MissionSyncApi
import com.cytevan.dronemapper.sync.MissionSyncStore
import dji.common.flightcontroller.ConnectionFailSafeBehavior
import dji.sdk.camera.VideoFeeder
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FlightTest {
    /**
     * Parsed once per test instance from the same JSON the screen is given, so the waypoints, the
     * RTH threshold and the mission name match what the screen flies.
     */
    private val mission = MissionParser.parse(TestSupport.missionJson)
    /**
     * Set by flightScreen; it stays null when a test opens no flight screen, and teardown then
     * skips it.
     */
    private var controller: ActivityController<FlightActivity>? = null

    @After
    fun closeTheScreen() {
        // Pausing, stopping and destroying in that order closes the screen before the next test
        // opens another.
        controller?.pause()?.stop()?.destroy()
        // Without this, a session from one test would leave the next test signed in.
        AccountStore.clear(app)
    }

    /** The pilot's way in: the mission cached as the preview's button leaves it, then the screen. */
    private fun flightScreen(): FlightActivity {
        // FlightActivity takes its mission from this cache, so the mission must be saved before
        // the activity is built.
        MissionCache.save(app, TestSupport.missionJson)
        // Touching the lazy API starts it and sets the base URL property before the screen makes
        // any call.
        TestSupport.api
        return Robolectric.buildActivity(FlightActivity::class.java).setup().also { controller = it }.get()
    }

    /** Behind the licence check, as DjiKit does on success; the aircraft powers on beside the mission. */
    private fun behindTheLicence(battery: Int = 90): Aircraft {
        // These properties are set before startSdk and the connection below, giving the aircraft
        // that powers on its position and battery level.
        System.setProperty("dronemapper.sim.lat", mission.waypoints[0].lat.toString())
        System.setProperty("dronemapper.sim.lon", mission.waypoints[0].lon.toString())
        System.setProperty("dronemapper.sim.battery", battery.toString())
        DroneMapperApp.startSdk(app)
        // Marks registration as successful with no licence round trip; before this state, the
        // first preflight check reads FAIL.
        DjiKit.publish(DjiKit.state.copy(registration = DjiKit.Registration.Success, message = "DJI SDK registered. Connect the remote controller."))
        DJISDKManager.getInstance().startConnectionToProduct()
        // When DjiKit reports the same battery value, the aircraft's readings are reaching the
        // app. The default of 90 is also the value the overlay test expects.
        waitFor("the battery reading") { DjiKit.batteryPercent == battery }
        return DJISDKManager.getInstance().product as Aircraft
    }

    /**
     * Signs up a new pilot and uploads the mission under that account; the server's progress
     * reports are read by the returned id.
     */
    private fun signedInWithMission(): String {
        TestSupport.signUp()
        return MissionSyncStore(app).uploadMission(TestSupport.missionJson).id
    }

    /**
     * Presses the positive button of the most recent dialog, which is the confirmation raised by
     * start and by pilotAbort.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog hands the click on through the main looper.
        ShadowLooper.idleMainLooper()
    }

    /**
     * The button must be enabled, so a failed preflight stops the test here rather than at a later
     * wait.
     */
    private fun start(screen: FlightActivity, button: Int = R.id.btnStart) {
        assertTrue(screen.findViewById<Button>(button).isEnabled)
        click(screen, button)
        confirm()
    }

    private fun progress(screen: FlightActivity) = text(screen, R.id.progress)

    /**
     * The text has a row beginning "Line " only once grid lines are being flown; "Taking off…"
     * alone does not match.
     */
    private fun waitFlying(screen: FlightActivity) = waitFor("the grid") { progress(screen).contains("\nLine ") }

    private fun flyingScreen(): FlightActivity = flightScreen().also { start(it); waitFlying(it) }

    /**
     * Matches the whole text, so the screen must show exactly the reason and the return line; 30 s
     * gives the flight time to get there.
     */
    private fun waitHome(screen: FlightActivity, reason: String) =
        waitFor("Return to Home", 30_000) { progress(screen) == "$reason\nReturn to Home started." }

    /**
     * The pilot's abort runs on the main thread, where a progress line the executor posted just
     * before may still overwrite the closing text; the buttons onFinished sets tell the end.
     */
    private fun pilotAbort(screen: FlightActivity) {
        click(screen, R.id.btnAbort)
        confirm()
        waitFor("Return to Home", 30_000) {
            // The end state is read from the buttons, Abort off and Refresh on, not from any
            // progress text.
            !screen.findViewById<Button>(R.id.btnAbort).isEnabled && screen.findViewById<Button>(R.id.btnRefresh).isEnabled
        }
    }

    /**
     * Reads the mission back from the API; the result is null until the app has reported progress
     * for it.
     */
    private fun serverProgress(id: String): JSONObject? = MissionSyncApi.getMission(app, id).optJSONObject("progress")

    /** An abort is reported as such, with the lines and photos reached, short of the plan's. */
    private fun waitAbortedReport(id: String) {
        waitFor("the aborted report") { serverProgress(id)?.optString("status") == "aborted" }
        val report = serverProgress(id)!!
        // Strictly fewer lines and photos than planned shows the run stopped part-way.
        assertTrue("$report", report.getInt("lines_done") < report.getInt("lines_total"))
        assertTrue("$report", report.getInt("photos_done") < report.getInt("photos_total"))
    }

    /**
     * Reads the API's own record of flight sessions, looked up by the lowercased username.
     */
    private fun flights(username: String) = TestSupport.api.users[username.lowercase()]!!.flights.values

    /**
     * Starting the SDK without the success state fails the first check and keeps Start disabled.
     * After behindTheLicence, seven checks read OK and the aircraft is set to smart RTH, GO_HOME
     * on link loss and a 30 m return height.
     */
    @Test
    fun preflightChecksFailBeforeTheLicenceAndPassBehindIt() {
        DroneMapperApp.startSdk(app)
        val screen = flightScreen()
        assertTrue(text(screen, R.id.checks), text(screen, R.id.checks).startsWith("FAIL  DJI SDK: DJI registration failed"))
        assertFalse(screen.findViewById<Button>(R.id.btnStart).isEnabled)

        val aircraft = behindTheLicence()
        // Idling lets the checks re-run on the new SDK state before they are read.
        ShadowLooper.idleMainLooper()
        assertEquals(7, text(screen, R.id.checks).lines().count { it.startsWith("OK  ") })
        assertTrue(screen.findViewById<Button>(R.id.btnStart).isEnabled)
        assertTrue(aircraft.isSmartReturnToHomeEnabled)
        assertEquals(ConnectionFailSafeBehavior.GO_HOME, aircraft.connectionFailSafeBehavior)
        assertEquals(30, aircraft.goHomeHeightInMeters)
    }

    @Test
    fun flyTheGridToCompletion() {
        val id = signedInWithMission()
        val aircraft = behindTheLicence()
        val screen = flightScreen()
        start(screen)
        // Confirming the start starts the foreground service, and nextStartedService pops it.
        assertEquals(FlightForegroundService::class.java.name, shadowOf(screen).nextStartedService.component?.className)
        waitFlying(screen)
        waitHome(screen, "Mission complete")
        assertTrue(aircraft.isGoHomeStarted)
        assertTrue("${aircraft.photoCount} photos", aircraft.photoCount >= 4)
        assertEquals(-90f, aircraft.gimbalPitch)
        // A completed mission leaves no saved progress to resume from.
        assertNull(MissionProgressStore(app).load(mission.name))
        // The same service is stopped once the run ends.
        assertEquals(FlightForegroundService::class.java.name, shadowOf(screen).nextStoppedService.component?.className)
        waitFor("the final report") { serverProgress(id)?.optString("status") == "completed" }
        // single() requires exactly one flight session on the server for this pilot, tied to the
        // uploaded mission.
        val flight = flights(AccountStore.session(app)!!.username).single()
        assertEquals(id, flight.missionId)
        // Closing the session is waited on separately from the completed report.
        waitFor("the session's end") { flight.stoppedAt != null }
    }

    @Test
    fun pauseHoversResumeContinuesAbortReturnsHome() {
        val id = signedInWithMission()
        val aircraft = behindTheLicence()
        val screen = flyingScreen()
        // Pause swaps the label to the resume action and reports paused with at least one line
        // already done.
        click(screen, R.id.btnPause)
        assertEquals("Resume hover", text(screen, R.id.btnPause))
        waitFor("the paused report") { serverProgress(id)?.optString("status") == "paused" }
        assertTrue(serverProgress(id)!!.getInt("lines_done") > 0)
        // Over 500 ms the latitude may move no more than 1e-7 degrees, showing the aircraft holds
        // position.
        val held = aircraft.flightController.state.aircraftLocation
        Thread.sleep(500)
        assertEquals(held.latitude, aircraft.flightController.state.aircraftLocation.latitude, 1e-7)

        click(screen, R.id.btnPause)
        assertEquals("Pause", text(screen, R.id.btnPause))
        // A second press restores the label, and the aircraft moving again shows the flight went
        // on.
        waitFor("flight to go on") { aircraft.flightController.state.aircraftLocation.latitude != held.latitude }
        pilotAbort(screen)
        assertTrue(aircraft.isGoHomeStarted)
        // Unlike completion, an abort keeps the saved progress so the mission can be resumed.
        assertNotNull(MissionProgressStore(app).load(mission.name))
        waitAbortedReport(id)
    }

    @Test
    fun resumeFliesOnlyTheLinesLeft() {
        behindTheLicence()
        MissionProgressStore(app).save(SavedProgress(mission.name, 0, 2, 0.0, 0.0, System.currentTimeMillis()))
        val screen = flightScreen()
        val resume = screen.findViewById<Button>(R.id.btnResume)
        assertEquals(View.VISIBLE, resume.visibility)
        assertEquals("Resume at line 2", resume.text.toString())
        start(screen, R.id.btnResume)
        val seen = mutableSetOf<String>()
        waitFor("the end", 30_000) {
            seen += progress(screen).lines().filter { it.startsWith("Line ") }.map { it.substringBefore(" ", "") + " " + it.split(" ")[1] }
            progress(screen).startsWith("Mission complete")
        }
        assertEquals(setOf("Line 2/2"), seen)
    }

    @Test
    fun lowBatteryAndSmartRthReturnHomeAndReportAborted() {
        var id = signedInWithMission()
        val drained = behindTheLicence()
        var screen = flyingScreen()
        // Dropping the battery to the mission's own low-battery threshold sets off the return; the
        // expected text puts that threshold at 30%.
        drained.setBatteryPercent(mission.rth.lowBatteryPercent)
        waitHome(screen, "Battery 30% reached the 30% auto-RTH threshold")
        assertTrue(drained.isGoHomeStarted)
        waitAbortedReport(id)
        // Closes the first screen so the second run starts on a fresh one.
        controller!!.pause().stop().destroy()

        // The checks go on while the aircraft hovers paused.
        id = signedInWithMission()
        val asking = behindTheLicence()
        screen = flyingScreen()
        click(screen, R.id.btnPause)
        // The aircraft asks for smart RTH while the flight is paused; the screen confirms the
        // request and the run is reported aborted.
        asking.requestSmartReturnToHome()
        waitHome(screen, "Smart RTH requested — confirming return to home")
        waitFor("the confirmation") { asking.isSmartReturnToHomeConfirmed }
        assertTrue(asking.isGoHomeStarted)
        waitAbortedReport(id)
    }

    @Test
    fun abortDuringTakeoffOrWithTheAircraftGoneEndsTheRun() {
        val lifting = behindTheLicence()
        var screen = flightScreen()
        start(screen)
        // Read right after confirming, before any looper run, the screen is still taking off.
        assertEquals("Taking off…", progress(screen))
        pilotAbort(screen)
        // A real aircraft is still in the air on its way home; the stand-in lands at once, so lift it again.
        lifting.flightController.startTakeoff(null)
        Thread.sleep(800)
        ShadowLooper.idleMainLooper()
        // With the aircraft airborne again, virtual stick control stays unavailable and the text
        // is unchanged, so the aborted run does not go back to the grid.
        assertFalse(lifting.flightController.isVirtualStickControlModeAvailable)
        assertEquals("Pilot abort\nReturn to Home started.", progress(screen))
        controller!!.pause().stop().destroy()

        // The link to the aircraft is lost mid-grid: no return can be commanded, and the run still ends.
        val lost = behindTheLicence()
        screen = flyingScreen()
        // Destroying the aircraft cuts the link mid-grid; the abort still ends the run, and the
        // text has no return line.
        lost.destroy()
        pilotAbort(screen)
        assertEquals("Pilot abort", progress(screen))
    }

    @Test
    fun liveViewNumbersOnlyAndOverlay() {
        behindTheLicence()
        val screen = flightScreen()
        // The test supplies the surface and calls the listener itself, giving the screen a 640×360
        // surface to show the feed on.
        val view = screen.findViewById<TextureView>(R.id.videoView)
        val surface = SurfaceTexture(false)
        view.setSurfaceTexture(surface)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 640, 360)
        assertEquals("Live camera", text(screen, R.id.videoStatus))
        val feed = VideoFeeder.getInstance().primaryVideoFeed
        // While live, the primary feed has one listener; switching to numbers only removes it and
        // hides the view.
        assertEquals(1, feed.listeners.size)

        click(screen, R.id.btnVideoToggle)
        assertEquals(View.GONE, view.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.videoScrim).visibility)
        assertEquals("Numbers only — camera feed is hidden", text(screen, R.id.videoStatus))
        assertEquals(0, feed.listeners.size)

        // Advancing the looper clock by a second lets the overlay refresh: 90% battery, zero
        // altitude in feet, and 0 of 2 lines and 0 of 6 photos from the test mission before any
        // are flown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Bat 90%  ·  Alt 0.0 ft\nLines 0/2  ·  Photos 0/6", text(screen, R.id.videoOverlay))
    }

    @Test
    fun snapshotGoesToTheFlightSession() {
        behindTheLicence()
        var screen = flyingScreen()
        // With no one signed in, no flight session starts, so the snapshot is refused.
        click(screen, R.id.btnSnapshot)
        assertEquals("Snapshots are saved once a flight session has started.", progress(screen))
        pilotAbort(screen)
        controller!!.pause().stop().destroy()

        // In the second run the pilot is signed in and has a camera surface, so a snapshot can be
        // taken.
        signedInWithMission()
        behindTheLicence()
        screen = flightScreen()
        val view = screen.findViewById<TextureView>(R.id.videoView)
        SurfaceTexture(false).let { view.setSurfaceTexture(it); view.surfaceTextureListener!!.onSurfaceTextureAvailable(it, 640, 360) }
        start(screen)
        val flights = flights(AccountStore.session(app)!!.username)
        // The flight session must exist on the server before a snapshot can attach to it, and the
        // short sleep gives the screen time as well.
        waitFor("the flight session") { flights.isNotEmpty() }
        Thread.sleep(200)
        click(screen, R.id.btnSnapshot)
        waitFor("the upload") { progress(screen) == "Snapshot saved to this mission." }
        // The one uploaded media item is a JPEG snapshot, and its first two bytes are checked too.
        val media = flights.single().media.single()
        assertEquals("snapshot" to "image/jpeg", media.kind to media.mime)
        assertEquals(listOf<Byte>(-1, -40), media.bytes.take(2))
        waitFlying(screen)
        pilotAbort(screen)
    }
}
