/*
 * Checks the permissions screen, which asks for the nearby-device permissions first and
 * notifications second. It continues exactly once, when everything is granted. The system dialog
 * is replaced by a hand-made result intent delivered to the activity, with the granted state and
 * the rationale flags set in Robolectric's shadows, so the screen's own later checks agree with
 * the answer.
 */
package app.zonal.feature.permissions

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import app.zonal.R
import app.zonal.ui.theme.ZonalTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts `onContinue` calls; every test expects exactly one at the end, or none before the
     * last grant.
     */
    private var continued = 0

    private fun show() = compose.setContent {
        ZonalTheme { PermissionsScreen(onBack = {}, onContinue = { continued++ }, requireNotifications = true) }
    }

    /**
     * Each string is formatted with the app name as its argument.
     */
    private fun text(id: Int) = compose.activity.getString(id, compose.activity.getString(R.string.app_name))

    /** Taps Allow and answers the system's request as its dialog would; returns the permissions asked for. */
    private fun allowAndAnswer(granted: Boolean, rationale: Boolean = true): List<String> {
        compose.onNodeWithText(compose.activity.getString(R.string.action_allow)).performClick()
        val activity = shadowOf(compose.activity)
        // This is what the screen's launcher last asked for, so the test answers exactly those
        // permissions.
        val asked = activity.lastRequestedPermission.requestedPermissions
        // The grant is also recorded on the application, so a later permission check matches the
        // faked dialog.
        if (granted) shadowOf(compose.activity.application).grantPermissions(*asked)
        // A denial with rationale false is how a "don't ask again" denial is modelled.
        asked.forEach { shadowOf(compose.activity.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // These are the extra keys that AndroidX's multiple-permissions result contract reads. The
        // names and results arrays run in parallel, so every permission gets the same answer.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { result })
        // The result is returned against the request intent the launcher started, which routes it
        // to the screen's registered callback.
        activity.receiveResult(activity.nextStartedActivity, Activity.RESULT_OK, answer)
        compose.waitForIdle()
        return asked.toList()
    }

    @Test
    fun asksHandlesADenialAndContinuesAfterTheGrants() {
        show()
        compose.onNodeWithText(text(R.string.permissions_nearby)).assertExists()
        // The first request must contain exactly the nearby permissions and nothing else.
        assertEquals(requiredNearbyPermissions().toList(), allowAndAnswer(granted = false))
        compose.onNodeWithText(text(R.string.permissions_denied)).assertExists()
        allowAndAnswer(granted = true)
        // Once the nearby permissions are granted, the screen moves to the notification step
        // without continuing yet.
        compose.onNodeWithText(text(R.string.permissions_notifications)).assertExists()
        assertEquals(0, continued)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), allowAndAnswer(granted = true))
        assertEquals(1, continued)
    }

    @Test
    fun aPermanentDenialOpensTheAppSettingsAndCountsWhatWasTurnedOnThere() {
        show()
        // No rationale after a denial makes the screen offer the app's settings page in place of
        // asking again.
        allowAndAnswer(granted = false, rationale = false)
        compose.onNodeWithText(compose.activity.getString(R.string.action_open_settings)).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        shadowOf(compose.activity.application).grantPermissions(*requiredNearbyPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        // Moving the activity back through STARTED to RESUMED plays a return from settings, where
        // the screen checks its permissions again and continues.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertEquals(1, continued)
    }

    @Test
    fun continuesAtOnceWhenEverythingIsGranted() {
        // Everything is granted before the screen appears, so it continues with no tap at all.
        shadowOf(compose.activity.application).grantPermissions(*requiredNearbyPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        show()
        compose.waitForIdle()
        assertEquals(1, continued)
    }
}
