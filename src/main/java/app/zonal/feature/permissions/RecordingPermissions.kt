package app.zonal.feature.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Runtime permissions needed to find and connect to nearby Bluetooth devices. */
fun requiredNearbyPermissions(): Array<String> =
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

/** Whether every required permission is currently granted. */
fun nearbyDevicesGranted(context: Context): Boolean =
    requiredNearbyPermissions().all {
        // One missing permission makes this false. The list always has two entries, so the
        // empty-list true result never applies.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/** Whether notifications are currently allowed. Always true below API 33. */
fun notificationsGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
