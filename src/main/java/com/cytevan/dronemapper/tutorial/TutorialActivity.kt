/*
 * Shows the tutorial one step at a time, moving an index with the Back and Next buttons and
 * redrawing the text after each move. Finishing or skipping saves completion on a background
 * thread, returns RESULT_OK and closes the screen.
 */
package com.cytevan.dronemapper.tutorial

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cytevan.dronemapper.R

class TutorialActivity : AppCompatActivity() {
    private lateinit var store: TutorialStore
    /**
     * This is the current position in Tutorial.steps. It is not saved in the Bundle, so a
     * recreated activity starts again at step 0.
     */
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        store = TutorialStore(this)

        findViewById<Button>(R.id.btnTutorialNext).setOnClickListener { next() }
        findViewById<Button>(R.id.btnTutorialBack).setOnClickListener {
            index = Tutorial.prevIndex(index)
            render()
        }
        findViewById<Button>(R.id.btnTutorialSkip).setOnClickListener {
            finishTour(skipped = true)
        }

        render()
    }

    private fun render() {
        val step = Tutorial.steps[index]
        findViewById<TextView>(R.id.tutorialCount).text =
            "Step ${index + 1} of ${Tutorial.steps.size}"
        findViewById<TextView>(R.id.tutorialTitle).text = step.title
        findViewById<TextView>(R.id.tutorialBody).text = step.body
        // The Next button's label comes from the step, so the first and last steps show their own
        // call to action.
        findViewById<Button>(R.id.btnTutorialNext).text = step.cta
        findViewById<Button>(R.id.btnTutorialBack).isEnabled = index > 0
    }

    private fun next() {
        val step = Tutorial.steps[index]
        // Ends the tour on a step flagged finish, and also on the last index if no step carried
        // the flag, so Next never stalls on a clamped index.
        if (step.finish || index >= Tutorial.steps.lastIndex) {
            finishTour(skipped = false)
            return
        }
        index = Tutorial.nextIndex(index)
        render()
    }

    private fun finishTour(skipped: Boolean) {
        // persistCompletion calls MissionSyncApi, so it runs off the main thread. The activity
        // finishes without waiting for it, and the store holds only the application context.
        Thread {
            store.persistCompletion(skipped)
        }.start()
        setResult(Activity.RESULT_OK)
        finish()
    }
}
