/*
 * Guides the user through granting nearby-devices access and, when needed, notification access,
 * keeping the current PermissionStep in saveable state. Every path goes through advance, which
 * either calls onContinue or moves to the Notifications step. It runs once on first composition,
 * after each granted result from either launcher, and on resume while the step is Permanent.
 * Denials go through deniedStep, which picks Denied or Permanent from the activity's rationale
 * flags. The one action button launches whichever request is still outstanding, or opens the app's
 * settings page once a denial is permanent.
 */
package app.zonal.feature.permissions

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.zonal.R
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.theme.ZonalTheme

/**
 * Explains and requests the nearby-devices permissions, then notifications when [requireNotifications]
 * (API 33+ only). A permanent denial offers the app's settings. [onContinue] runs once everything
 * needed is granted, at once when it already is.
 */
@Composable
fun PermissionsScreen(
    onBack: () -> Unit,
    onContinue: () -> Unit,
    requireNotifications: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so notifications are never
    // required there, whatever requireNotifications says.
    val needsNotifications = requireNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // rememberSaveable keeps the step across configuration changes and process recreation, so a
    // rotated Permanent screen still shows the settings button.
    var step by rememberSaveable { mutableStateOf(PermissionStep.Explain) }

    fun allGranted() = nearbyDevicesGranted(context) && (!needsNotifications || notificationsGranted(context))

    // On to the caller once all is granted; otherwise on to notifications once nearby devices are.
    fun advance() {
        // With nearby access missing, advance leaves the step as it is. Example: nearby is granted
        // and notifications are needed but not granted, so allGranted is false and the step
        // becomes Notifications.
        if (allGranted()) onContinue() else if (nearbyDevicesGranted(context)) step = PermissionStep.Notifications
    }

    // After a denial, a permission with no rationale left to show is one the system won't ask for again.
    fun deniedStep(vararg permissions: String) =
        if (permissions.none { activity?.shouldShowRequestPermissionRationale(it) == true }) PermissionStep.Permanent
        else PermissionStep.Denied

    val nearbyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // A partial grant still counts as a denial. deniedStep gets the full set, so it returns
        // Permanent only when none of them may be asked about again. With no activity, no
        // rationale check reads true, so every denial is Permanent.
        if (nearbyDevicesGranted(context)) advance() else step = deniedStep(*requiredNearbyPermissions())
    }
    // A grant here also passes through advance, which then calls onContinue, since nearby access
    // is already held.
    val notificationsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) advance() else step = deniedStep(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Keyed on Unit, so this runs once per entry into the composition; a user who already granted
    // everything goes straight to onContinue.
    LaunchedEffect(Unit) { advance() }
    // Back from the app's settings, whatever was turned on there counts.
    LifecycleResumeEffect(Unit) {
        if (step == PermissionStep.Permanent) advance()
        // There is nothing to undo on pause; the effect API requires this block.
        onPauseOrDispose { }
    }

    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val space = ZonalTheme.spacing
    val appName = stringResource(R.string.app_name)
    Column(
        modifier = modifier.fillMaxSize().background(colors.canvas).padding(horizontal = space.gutter),
        verticalArrangement = Arrangement.spacedBy(space.space4),
    ) {
        Row(
            modifier = Modifier.padding(vertical = space.space3),
            horizontalArrangement = Arrangement.spacedBy(space.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(space.space12).clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_back),
                    contentDescription = stringResource(R.string.action_back),
                    modifier = Modifier.size(space.space6),
                    tint = colors.ink,
                )
            }
            Text(stringResource(R.string.permissions_title), color = colors.ink, style = type.title)
        }
        val text = when (step) {
            PermissionStep.Explain -> R.string.permissions_nearby
            PermissionStep.Denied -> R.string.permissions_denied
            PermissionStep.Permanent -> R.string.permissions_permanent
            PermissionStep.Notifications -> R.string.permissions_notifications
        }
        // Every step's string takes the app name as its one format argument.
        Text(stringResource(text, appName), color = colors.ink, style = type.body)
        if (step == PermissionStep.Permanent) {
            // Opens this app's details page in system settings; the package uri names the app.
            // Coming back triggers the resume check above.
            ZonalButton(
                text = stringResource(R.string.action_open_settings),
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                    )
                },
                block = true,
            )
        } else {
            // Asks for nearby access first. Once that is held, the same button asks for
            // notifications, so after a notifications denial it asks again for notifications only.
            ZonalButton(
                text = stringResource(R.string.action_allow),
                onClick = {
                    if (nearbyDevicesGranted(context)) notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    else nearbyLauncher.launch(requiredNearbyPermissions())
                },
                block = true,
            )
        }
    }
}
