/*
 * The home screen ties together the account, DJI SDK status and mission import. onCreate starts
 * the SDK, subscribes a listener that mirrors DjiKit state into two labels, starts background
 * sync, wires the buttons and then calls refreshAccount; onDestroy removes the listener and stops
 * sync. Each coroutine does its network or file work on Dispatchers.IO and then updates views on
 * the main thread. An import is read, validated by MissionParser, cached, handed to
 * MissionSyncStore and then opened in the preview. The login and settings result callbacks both
 * re-run refreshAccount so the labels follow any account change.
 */
package com.cytevan.dronemapper

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.cytevan.dronemapper.account.AccountApi
import com.cytevan.dronemapper.databinding.ActivityMainBinding
import com.cytevan.dronemapper.dji.DjiKit
import com.cytevan.dronemapper.mission.MissionParser
import com.cytevan.dronemapper.stockpile.StockpileActivity
import com.cytevan.dronemapper.sync.MissionSyncApi
import com.cytevan.dronemapper.sync.MissionSyncStore
import com.cytevan.dronemapper.sync.SyncCoordinator
import com.cytevan.dronemapper.tutorial.TutorialActivity
import com.cytevan.dronemapper.tutorial.TutorialStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Home screen: account, DJI status, mission import and the way to every other screen. */
class MainActivity : AppCompatActivity() {

    /**
     * Coroutines here resume on the main thread, so the code after each
     * withContext(Dispatchers.IO) block may touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private lateinit var binding: ActivityMainBinding

    /**
     * Wrapped in runOnUiThread so the callback can arrive from any thread. It reads binding, which
     * is safe because the listener is only added after setContentView in onCreate.
     */
    private val djiListener = DjiKit.Listener { state ->
        runOnUiThread {
            binding.sdkStatus.text = state.message
            binding.productStatus.text = if (state.connected) "Aircraft: ${state.productName} (connected)"
            else "Aircraft: not connected"
        }
    }

    /**
     * Only a successful sign-in refreshes the labels and pushes the queue; a cancelled login
     * screen changes nothing.
     */
    private val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            refreshAccount()
            // Push what was queued while signed out.
            SyncCoordinator.pushNow(this)
        }
    }

    // RESULT_OK there means the account was deleted; any return may have changed the account.
    private val settings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refreshAccount()
    }

    /**
     * OpenDocument yields null when the picker is cancelled, and then nothing is imported.
     */
    private val openMission = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) import(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        DroneMapperApp.startSdk(this)
        DjiKit.addListener(djiListener)
        // The coordinator runs until onDestroy stops it; MissionsTest shows it pulling about every
        // 12 seconds while signed in.
        SyncCoordinator.start(this)
        binding.keyHint.text = "Flights need the DJI SDK registered with this app's DJI key."

        binding.btnLogin.setOnClickListener { login.launch(Intent(this, LoginActivity::class.java)) }
        binding.btnLogout.setOnClickListener {
            scope.launch {
                withContext(Dispatchers.IO) { AccountApi.logout(this@MainActivity) }
                refreshAccount()
            }
        }
        binding.btnAccountSettings.setOnClickListener { settings.launch(Intent(this, SettingsActivity::class.java)) }
        binding.btnImport.setOnClickListener { openMission.launch(arrayOf("application/json")) }
        binding.btnOpenLast.setOnClickListener {
            // MissionCache.load returning null means nothing has been imported or opened yet, so a
            // toast is shown instead of an empty preview.
            if (MissionCache.load(this) != null) startActivity(Intent(this, MissionPreviewActivity::class.java))
            else Toast.makeText(this, "No mission yet. Import one or open one from My missions.", Toast.LENGTH_LONG).show()
        }
        binding.btnMissions.setOnClickListener { startActivity(Intent(this, MissionsActivity::class.java)) }
        binding.btnStockpile.setOnClickListener { startActivity(Intent(this, StockpileActivity::class.java)) }
        binding.btnTutorial.setOnClickListener { startActivity(Intent(this, TutorialActivity::class.java)) }

        refreshAccount()
    }

    /**
     * Removing the listener keeps DjiKit from calling into a destroyed activity's binding.
     */
    override fun onDestroy() {
        DjiKit.removeListener(djiListener)
        SyncCoordinator.stop()
        super.onDestroy()
    }

    /**
     * Signed out, the labels read "Not signed in." and "Sign in to see your photo mosaic access.",
     * only the login button is visible, and the function returns before any settings request.
     */
    private fun refreshAccount() {
        scope.launch {
            val user = withContext(Dispatchers.IO) { AccountApi.me(this@MainActivity) }
            val signedIn = user != null
            binding.accountStatus.text = if (user != null) "Signed in as ${user.username}" else "Not signed in."
            binding.mosaicStatus.text = when {
                user == null -> "Sign in to see your photo mosaic access."
                user.mosaicEnabled -> "Photo mosaic: enabled for this account."
                else -> "Photo mosaic: not enabled for this account."
            }
            binding.btnLogin.visibility = if (signedIn) View.GONE else View.VISIBLE
            binding.btnLogout.visibility = if (signedIn) View.VISIBLE else View.GONE
            binding.btnAccountSettings.visibility = if (signedIn) View.VISIBLE else View.GONE
            if (!signedIn) return@launch
            // After a sign-up the tour starts once, unless the account already finished it.
            val settings = withContext(Dispatchers.IO) {
                // Any failure to fetch the settings becomes null, and
                // TutorialStore.shouldAutoStart decides what null means.
                try { MissionSyncApi.getSettings(this@MainActivity).optJSONObject("settings") } catch (_: Exception) { null }
            }
            if (TutorialStore(this@MainActivity).shouldAutoStart(settings)) {
                startActivity(Intent(this@MainActivity, TutorialActivity::class.java))
            }
        }
    }

    /**
     * Parsing comes before caching, so a file the parser rejects leaves the cache and the sync
     * queue untouched. Every exception ends in a toast with its message, or with the fallback text
     * when it has none.
     */
    private fun import(uri: Uri) {
        scope.launch {
            try {
                val text = withContext(Dispatchers.IO) {
                    // If openInputStream returns null, !! throws a NullPointerException with no
                    // message, which the catch shows as "Could not read that file."
                    contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                }
                // The parsed result is discarded; the call only validates the text and throws with
                // a readable message on bad input.
                MissionParser.parse(text)
                MissionCache.save(this@MainActivity, text)
                // Cached and queued by the store itself when offline or signed out.
                withContext(Dispatchers.IO) { MissionSyncStore(this@MainActivity).uploadMission(text) }
                startActivity(Intent(this@MainActivity, MissionPreviewActivity::class.java))
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message ?: "Could not read that file.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
