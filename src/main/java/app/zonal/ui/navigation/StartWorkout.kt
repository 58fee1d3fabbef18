/*
 * Chooses how a workout starts. It reads demo mode and the remembered strap once from settings,
 * then opens the strap sheet, or starts the active workout and goes to Live, or sends the user to
 * the permissions screen.
 */
package app.zonal.ui.navigation

import android.content.Context

import androidx.navigation.NavHostController

import app.zonal.AppContainer
import app.zonal.feature.permissions.nearbyDevicesGranted
import app.zonal.feature.permissions.notificationsGranted
import app.zonal.workout.startNeedsRememberedStrap

import kotlinx.coroutines.flow.first

internal suspend fun startWorkout(
    container: AppContainer,
    context: Context,
    navController: NavHostController,
    sheetContext: Context,
) {
    // first() suspends until each settings flow emits and then takes that value.
    val demoMode = container.settingsRepository.demoMode.first()
    val rememberedStrap = container.settingsRepository.rememberedStrap.first()
    if (startNeedsRememberedStrap(demoMode, rememberedStrap != null)) {
        sheetContext.openStrapSheet(navController)
    } else if (nearbyDevicesGranted(context) && notificationsGranted(context)) {
        container.activeWorkout.start()
        navController.navigate(ZonalRoute.Live) {
            // Keeps a second Live entry from stacking if Live is already on top.
            launchSingleTop = true
        }
    } else {
        // next=record is passed so the permissions screen can continue to recording.
        navController.navigate(ZonalRoute.permissions("record")) {
            launchSingleTop = true
        }
    }
}
