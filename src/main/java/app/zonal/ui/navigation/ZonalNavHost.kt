/*
 * Sets up the app's navigation: one nav controller, a bottom bar with four tabs, and every screen
 * route with the callbacks that move between them. A workout in progress steers navigation toward
 * Live in several ways: at launch, when the app returns to the foreground, and whenever the active
 * workout raises its open-Live flag. A screen asks Home to show the strap sheet by setting a
 * boolean flag in Home's back-stack saved state; Home reads it and clears it. Starting a workout
 * or plan goes through a permission screen when needed, and that screen's "next" argument says
 * what to do after it.
 */
package app.zonal.ui.navigation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.zonal.AppContainer
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.feature.about.AboutScreen
import app.zonal.feature.about.LicencesScreen
import app.zonal.feature.about.PrivacyPolicyScreen
import app.zonal.feature.history.HistoryScreen
import app.zonal.feature.home.HomeScreen
import app.zonal.feature.live.LiveScreen
import app.zonal.feature.permissions.PermissionsScreen
import app.zonal.feature.permissions.nearbyDevicesGranted
import app.zonal.feature.permissions.notificationsGranted
import app.zonal.feature.plans.PlanEditorScreen
import app.zonal.feature.settings.SettingsScreen
import app.zonal.feature.summary.SummaryScreen
import app.zonal.feature.workouts.WorkoutsScreen
import app.zonal.feature.zones.ZonesScreen
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.startNeedsRememberedStrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The four bottom-bar tabs, in the order they are drawn. This list also decides where the bar
 * shows: it is hidden on any route not in this list.
 */
private val destinations = listOf(
    BottomDestination(ZonalRoute.Home, R.string.nav_home, R.drawable.ic_home, R.drawable.ic_home_filled),
    BottomDestination(ZonalRoute.Workouts, R.string.nav_workouts, R.drawable.ic_format_list_bulleted, R.drawable.ic_format_list_bulleted_filled),
    BottomDestination(ZonalRoute.History, R.string.nav_history, R.drawable.ic_history, R.drawable.ic_history_filled),
    BottomDestination(ZonalRoute.Settings, R.string.nav_settings, R.drawable.ic_tune, R.drawable.ic_tune_filled),
)
/**
 * Size of the rounded pill behind each tab icon; the selected tab's pill gets a sunken colour.
 */
private val NavPillWidth = 56.dp
private val NavPillHeight = 30.dp

// "plan-<id>" yields the plan id; any other permission target yields null.
private fun planIdFromPermissionNext(next: String): Long? {
    if (!next.startsWith("plan-")) return null
    // toLongOrNull turns "plan-12" into 12 but "plan-abc" into null, so a malformed plan target is
    // treated like the plain "record" target.
    return next.removePrefix("plan-").toLongOrNull()
}

@Composable
fun ZonalApp() {
    val controller = rememberNavController()
    val context = LocalContext.current
    // The cast fails with ClassCastException unless the application class is ZonalApplication.
    val container = (context.applicationContext as ZonalApplication).container
    val scope = rememberCoroutineScope()
    val openLive = container.activeWorkout.openLive.collectAsStateWithLifecycle()

    // Because remember has no key, later changes to recording do not move the start destination or
    // the isLive fallback below.
    val recording = remember { container.activeWorkout.recording.value } // read once at startup

    // The effect restarts each time the flag changes and navigates only when it is true.
    // launchSingleTop stops a repeated request from stacking a second Live entry.
    LaunchedEffect(openLive.value) {
        if (openLive.value) {
            controller.navigate(ZonalRoute.Live) { launchSingleTop = true }
            container.activeWorkout.consumeOpenLive()
        }
    }

    // Pops one entry. If popBackStack reports that nothing was popped, it clears the whole graph
    // and shows Home, so the user never lands on an empty host.
    fun goBack() {
        if (!controller.popBackStack()) {
            controller.navigate(ZonalRoute.Home) {
                popUpTo(controller.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Return to Home; if Home isn't on the back stack, rebuild the stack with Home as its root.
    fun leaveLive() {
        // inclusive = false keeps Home itself on the stack. The call returns false when Home is
        // not on the stack, for example when Live was the start destination because a recording
        // was running at launch.
        if (!controller.popBackStack(ZonalRoute.Home, inclusive = false)) {
            controller.navigate(ZonalRoute.Home) {
                popUpTo(controller.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Tells a return from the background apart from the first start. A newly added observer is
    // replayed the events up to the current state, so the first ON_START arrives with this still
    // false.
    val stopped = remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> stopped.value = true
                Lifecycle.Event.ON_START -> {
                    val returning = stopped.value
                    stopped.value = false
                    // Back in the foreground while still recording: reopen Live.
                    if (returning && container.activeWorkout.recording.value) container.activeWorkout.requestOpenLive()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
        // removed.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val backStackEntry by controller.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Before the back stack is populated, a session that was already recording starts on Live.
    val isLive = currentRoute == ZonalRoute.Live || (currentRoute == null && recording)
    // The bar shows on the four tab routes, and before the stack is populated unless a recording
    // forces Live. It is hidden on Live and on every pushed screen such as Summary or Zones.
    val showBottomBar = !isLive && (currentRoute == null || currentRoute in destinations.map { it.route })

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                ZonalBottomBar(currentRoute) { route ->
                    controller.navigate(route) {
                        // Tab switching: the entries above the start destination are popped with
                        // their state saved. restoreState brings back the target tab's saved
                        // stack, and launchSingleTop makes reselecting the current tab a no-op.
                        popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        },
        containerColor = ZonalTheme.colors.canvas,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        NavHost(
            navController = controller,
            startDestination = if (recording) ZonalRoute.Live else ZonalRoute.Home,
            modifier = Modifier
                .padding(innerPadding)
                .then(if (!isLive) Modifier.statusBarsPadding() else Modifier),
        ) {
            composable(ZonalRoute.Home) { backStack ->
                val localContext = LocalContext.current
                // Set to true by the Permissions "strap" continue or by openStrapSheet. Home
                // clears it through onStrapSheetOpened so the sheet opens once per request.
                val openSheet by backStack.savedStateHandle
                    .getStateFlow("openStrapSheet", false)
                    .collectAsStateWithLifecycle()
                HomeScreen(
                    onJustRecord = {
                        if (container.activeWorkout.keepsHeartRateSource()) {
                            // A workout already holds its heart-rate source, so it goes straight
                            // to the running session instead of starting a new one.
                            controller.navigate(ZonalRoute.Live) { launchSingleTop = true }
                        } else {
                            // Both the Home entry's context and the app-level context are passed
                            // on.
                            scope.launch { startWorkout(container, localContext, controller, context) }
                        }
                    },
                    onStartPlan = BeginPlanCallback(container, controller, scope, context),
                    onNewPlan = {
                        if (container.featureAccess.canUseStructuredWorkouts) {
                            // Without structured-workout access the tap does nothing.
                            controller.navigate(ZonalRoute.planEditor())
                        }
                    },
                    onUnfinishedSaved = { sessionId ->
                        controller.navigate(ZonalRoute.summary(sessionId, saved = true))
                    },
                    onRequestStrapPermission = {
                        controller.navigate(ZonalRoute.permissions("strap")) {
                            launchSingleTop = true
                        }
                    },
                    openStrapSheet = openSheet,
                    onStrapSheetOpened = {
                        backStack.savedStateHandle["openStrapSheet"] = false
                    },
                )
            }
            // The "next" argument picks what happens after permissions are granted: "strap"
            // returns to Home with the strap sheet, "plan-<id>" starts that plan, and anything
            // else, including the default "record", starts a free recording.
            composable(
                route = ZonalRoute.Permissions,
                arguments = listOf(navArgument("next") {
                    type = NavType.StringType
                    defaultValue = "record"
                }),
            ) { backStack ->
                val next = backStack.arguments?.getString("next") ?: "record"
                val opensBindSheet = next == "strap"
                // Example: "plan-7" gives 7, while "strap" and "record" give null.
                val planId = planIdFromPermissionNext(next)
                PermissionsScreen(
                    onBack = { controller.popBackStack() },
                    onContinue = {
                        when {
                            opensBindSheet -> {
                                // getBackStackEntry throws if Home is not on the stack. The flag
                                // is set before popping so Home sees it when it resumes.
                                controller.getBackStackEntry(ZonalRoute.Home)
                                    .savedStateHandle["openStrapSheet"] = true
                                controller.popBackStack(ZonalRoute.Home, inclusive = false)
                            }
                            // A plan target without structured-workout access just leaves the
                            // permission screen, and nothing is started.
                            planId != null && !container.featureAccess.canUseStructuredWorkouts ->
                                controller.popBackStack()
                            else -> {
                                // planId is null for a free recording. Popping Permissions
                                // inclusively means Back from Live does not return to the
                                // permission screen.
                                container.activeWorkout.start(planId)
                                controller.navigate(ZonalRoute.Live) {
                                    popUpTo(ZonalRoute.Permissions) { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        }
                    },
                    requireNotifications = !opensBindSheet,
                )
            }
            composable(ZonalRoute.Live) {
                LiveScreen(
                    onStopped = { sessionId ->
                        if (sessionId == null) {
                            // A null session id means nothing was saved, so the user goes back to
                            // Home instead of a summary.
                            leaveLive()
                        } else {
                            // Replace Live with the summary of the saved session.
                            controller.navigate(ZonalRoute.summary(sessionId, saved = true)) {
                                // Removing Live means Back from the summary does not reopen the
                                // stopped session.
                                popUpTo(ZonalRoute.Live) { inclusive = true }
                            }
                        }
                    },
                    onBack = ::leaveLive,
                )
            }
            composable(ZonalRoute.Workouts) {
                WorkoutsScreen(
                    onNewPlan = {
                        if (container.featureAccess.canUseStructuredWorkouts) {
                            controller.navigate(ZonalRoute.planEditor())
                        }
                    },
                    onOpenPlan = { id ->
                        if (container.featureAccess.canUseStructuredWorkouts) {
                            controller.navigate(ZonalRoute.planEditor(id))
                        }
                    },
                )
            }
            // The plan id travels as a string. The empty default is what ZonalRoute.planEditor()
            // with no id produces for a new plan.
            composable(
                route = ZonalRoute.PlanEditor,
                arguments = listOf(
                    navArgument("planId") {
                        type = NavType.StringType
                        defaultValue = ""
                    },
                ),
            ) { backStack ->
                val planId = backStack.arguments?.getString("planId").orEmpty()
                PlanEditorScreen(
                    planId = planId,
                    onBack = { controller.popBackStack() },
                    onStartPlan = { id ->
                        // Close the editor, then start the plan.
                        controller.popBackStack()
                        beginPlan(container, controller, scope, context, id)
                    },
                )
            }
            composable(ZonalRoute.History) {
                HistoryScreen(
                    onOpenWorkout = { sessionId ->
                        controller.navigate(ZonalRoute.summary(sessionId, saved = false))
                    },
                )
            }
            composable(
                route = ZonalRoute.Summary,
                arguments = listOf(
                    navArgument("sessionId") { type = NavType.LongType },
                    navArgument("saved") {
                        type = NavType.BoolType
                        defaultValue = false
                    },
                ),
            ) { backStack ->
                val sessionId = backStack.arguments?.getLong("sessionId") ?: return@composable
                SummaryScreen(
                    sessionId = sessionId,
                    showSaved = backStack.arguments?.getBoolean("saved") ?: false,
                    onBack = { goBack() },
                )
            }
            composable(ZonalRoute.Settings) {
                SettingsScreen(
                    onOpenZones = {
                        controller.navigate(ZonalRoute.Zones) { launchSingleTop = true }
                    },
                    onOpenAbout = {
                        controller.navigate(ZonalRoute.About) { launchSingleTop = true }
                    },
                )
            }
            composable(ZonalRoute.About) {
                AboutScreen(
                    onBack = { controller.popBackStack() },
                    onOpenPrivacy = {
                        controller.navigate(ZonalRoute.Privacy) { launchSingleTop = true }
                    },
                    onOpenLicences = {
                        controller.navigate(ZonalRoute.Licences) { launchSingleTop = true }
                    },
                )
            }
            composable(ZonalRoute.Privacy) {
                PrivacyPolicyScreen(onBack = { controller.popBackStack() })
            }
            composable(ZonalRoute.Licences) {
                LicencesScreen(onBack = { controller.popBackStack() })
            }
            composable(ZonalRoute.Zones) {
                // Settings opens Zones, and About opens Privacy and Licences. These pushed screens
                // all return with a plain pop.
                ZonesScreen(onBack = { controller.popBackStack() })
            }
        }
    }
}

/**
 * Without the nearby-devices grant, it routes to the permission screen with the "strap" target,
 * whose continue sets the same Home flag and pops back to Home.
 */
internal fun Context.openStrapSheet(controller: NavHostController) {
    if (!nearbyDevicesGranted(this)) {
        controller.navigate(ZonalRoute.permissions("strap")) { launchSingleTop = true }
        return
    }
    // Home must be on the back stack, since getBackStackEntry throws otherwise. The flag is
    // set before popping so Home sees it as soon as it resumes; Home clears it through
    // onStrapSheetOpened.
    controller.getBackStackEntry(ZonalRoute.Home).savedStateHandle["openStrapSheet"] = true
    // Already on Home, the flag change alone reaches Home through its collected state flow, so
    // nothing is popped.
    if (controller.currentDestination?.route != ZonalRoute.Home) {
        controller.popBackStack(ZonalRoute.Home, inclusive = false)
    }
}

/**
 * Starts a structured plan, or redirects when it cannot start yet. It returns silently without
 * structured-workout access.
 */
internal fun beginPlan(
    container: AppContainer,
    controller: NavHostController,
    scope: CoroutineScope,
    context: Context,
    planId: Long,
) {
    if (!container.featureAccess.canUseStructuredWorkouts) return
    // An active workout that holds its heart-rate source takes priority: the user is sent to it
    // and no new plan starts.
    if (container.activeWorkout.keepsHeartRateSource()) {
        controller.navigate(ZonalRoute.Live) { launchSingleTop = true }
        return
    }
    // Runs in the caller's scope. With ZonalApp's remembered scope, the work is cancelled if
    // ZonalApp leaves composition before the settings are read.
    scope.launch {
        val demoMode = container.settingsRepository.demoMode.first()
        val hasRememberedStrap = container.settingsRepository.rememberedStrap.first() != null
        // The remembered-strap check comes before the permission checks, so a missing strap opens
        // the strap sheet (or its permission screen) even when all permissions are granted.
        if (startNeedsRememberedStrap(demoMode, hasRememberedStrap)) {
            context.openStrapSheet(controller)
        } else if (nearbyDevicesGranted(context) && notificationsGranted(context)) {
            container.activeWorkout.start(planId)
            controller.navigate(ZonalRoute.Live) { launchSingleTop = true }
        } else {
            // Example: plan 7 becomes "plan-7". planIdFromPermissionNext turns it back into 7, so
            // the Permissions route starts the same plan on continue.
            controller.navigate(ZonalRoute.permissions("plan-$planId")) { launchSingleTop = true }
        }
    }
}

/**
 * Draws the custom bottom bar. Each tab takes equal width, shows an icon pill and a label, and
 * reports its route through onNavigate.
 */
@Composable
private fun ZonalBottomBar(currentRoute: String?, onNavigate: (String) -> Unit) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // A 1dp hairline drawn across the top edge of the bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .drawBehind {
                // The line is drawn at half its stroke width so the whole stroke stays inside the
                // bar. For example, at density 2 the stroke is 2px and is centred at y = 1,
                // covering 0 to 2px.
                val hairline = 1.dp.toPx()
                val mid = hairline / 2f
                drawLine(colors.line, Offset(0f, mid), Offset(size.width, mid), hairline)
            }
            .navigationBarsPadding()
            .padding(start = spacing.space2, top = spacing.space3, end = spacing.space2),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            destinations.forEach { destination ->
                    val selected = currentRoute == destination.route
                    val fg = if (selected) colors.ink else colors.inkMuted
                    Column(
                        modifier = Modifier.weight(1f).selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onNavigate(destination.route) },
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier.size(width = NavPillWidth, height = NavPillHeight)
                                .background(
                                    color = if (selected) colors.surfaceSunken else colors.surface,
                                    shape = ZonalShapes.full,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The contentDescription is null because the Text label below already
                            // names the tab.
                            Icon(
                                painter = painterResource(
                                    if (selected) destination.selectedIconRes else destination.iconRes,
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(spacing.space6),
                                tint = fg,
                            )
                        }
                        Text(
                            text = stringResource(destination.labelRes),
                            style = type.bodyS.copy(fontWeight = FontWeight.Medium),
                            color = fg,
                            modifier = Modifier.padding(top = spacing.space1),
                        )
                    }
            }
        }
    }
}
