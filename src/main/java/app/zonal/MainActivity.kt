/*
 * Shows the app's root Compose screen and, both at launch and when a new intent reaches the
 * running activity, asks the active workout to open its live view if the intent's action is
 * WorkoutService.ACTION_OPEN_LIVE.
 */
package app.zonal

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.zonal.workout.WorkoutService

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        openLiveIfRequested(intent)
        setContent {
            ZonalRoot()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means later reads of intent return it rather than the launch
        // intent.
        setIntent(intent)
        openLiveIfRequested(intent)
    }

    private fun openLiveIfRequested(intent: Intent?) {
        if (intent?.action == WorkoutService.ACTION_OPEN_LIVE) {
            (application as ZonalApplication).container.activeWorkout.requestOpenLive()
        }
    }
}
