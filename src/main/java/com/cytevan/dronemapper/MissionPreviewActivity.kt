/*
 * Loads the last cached mission JSON, parses it for a text summary, and passes the raw JSON to the
 * local preview page's showMission once the page has loaded. With no cached mission the screen
 * closes at once. A parse failure shows only the error text, and the map and button are never set
 * up.
 */
package com.cytevan.dronemapper

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cytevan.dronemapper.mission.MissionParser
import org.json.JSONObject

/**
 * Shows the cached mission's summary and renders its flight path in a WebView
 * (local preview.html asset), with a button on to the flight screen.
 */
class MissionPreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)

        val json = MissionCache.load(this)
        if (json == null) {
            finish()
            return
        }
        val mission = try {
            MissionParser.parse(json)
        } catch (e: Exception) {
            findViewById<TextView>(R.id.summary).text = "Could not read mission: ${e.message}"
            return
        }

        findViewById<TextView>(R.id.summary).text = mission.summary()

        val web = findViewById<WebView>(R.id.mapView)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The script is injected in onPageFinished so that the page's scripts exist before
        // showMission is called.
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // quote turns the JSON into a JavaScript string literal, escaping quotes and
                // backslashes. For example, {"a":1} becomes "{\"a\":1}", so the page receives it
                // as one string argument rather than as code.
                val quoted = JSONObject.quote(json)
                view?.evaluateJavascript("showMission($quoted)", null)
            }
        }
        web.loadUrl("file:///android_asset/preview.html")

        findViewById<Button>(R.id.btnPreflight).setOnClickListener {
            startActivity(Intent(this, FlightActivity::class.java))
        }
    }
}
