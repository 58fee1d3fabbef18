/*
 * Shows a modal bottom sheet for finding a strap over Bluetooth, connecting to it and managing it.
 * StrapSheet gets a StrapViewModel through the application's container and collects its state and
 * canForget flows. It opens the view model while the sheet is in composition and closes it when
 * the sheet leaves. StrapSheetContent is stateless: it draws one branch for each sheet state and
 * passes taps back as view model calls. StrapList draws scanned devices as tappable rows, each
 * with a signal band label, and StrapTips adds hints to the cases where nothing was found.
 */
package app.zonal.feature.strap

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.hr.ble.ScannedStrap
import app.zonal.hr.ble.StrapSignal
import app.zonal.hr.ble.strapSignal
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.components.ZonalButtonVariant
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

/**
 * Hosts the sheet and wires it to the view model; it does not hide itself, so the caller must stop
 * composing it inside onDismiss.
 */
@Composable
fun StrapSheet(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a ZonalApplication, and
    // the factory is only used when no StrapViewModel exists yet for the current owner.
    val factory =
        (context.applicationContext as ZonalApplication).container.strapViewModelFactory()
    // viewModel scopes the instance to the nearest ViewModelStoreOwner, so the same object
    // survives recomposition and configuration changes.
    val viewModel: StrapViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded sheet holds its last state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val canForget by viewModel.canForget.collectAsStateWithLifecycle()
    val sheetState =
        rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val colors = ZonalTheme.colors

    // The view model is open only while the sheet is shown.
    DisposableEffect(viewModel) {
        // The effect is keyed on the view model, so if the instance changes, the old one is closed
        // before the new one is opened.
        viewModel.open()
        onDispose { viewModel.close() }
    }

    // Swiping down or tapping the scrim only calls onDismiss; removing StrapSheet from composition
    // then runs onDispose and closes the view model.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = modifier,
        shape = ZonalShapes.extraLargeTop,
        containerColor = colors.surface,
        contentColor = colors.ink,
        dragHandle = {
            BottomSheetDefaults.DragHandle(color = colors.lineStrong)
        },
    ) {
        // The bound method references keep every action tied to this one view model instance.
        StrapSheetContent(
            state = state,
            onSearchAgain = viewModel::searchAgain,
            onConnect = viewModel::connect,
            onDisconnect = viewModel::disconnect,
            onForget = viewModel::forget,
            canForget = canForget,
        )
    }
}

/**
 * Takes the state and callbacks as plain values, so it never touches the view model directly.
 */
@Composable
private fun StrapSheetContent(
    state: StrapSheetState,
    onSearchAgain: () -> Unit,
    onConnect: (ScannedStrap) -> Unit,
    onDisconnect: () -> Unit,
    onForget: () -> Unit,
    canForget: Boolean,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // The result of the enable-Bluetooth request is ignored.
    val enableBluetooth = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }

    // The column scrolls so that long device lists and the tips stay reachable inside the sheet,
    // and space4 separates every child, including each Text from StrapTips.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.gutter)
            .padding(bottom = spacing.space6),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        Text(
            text = stringResource(R.string.strap_sheet_title),
            style = type.title,
            color = colors.ink,
        )

        // Waiting draws nothing below the title, and it also hides the forget button at the end.
        when (state) {
            StrapSheetState.Waiting -> Unit

            StrapSheetState.BluetoothOff -> {
                Text(
                    text = stringResource(R.string.strap_bluetooth_off),
                    style = type.body,
                    color = colors.ink,
                )
                // Sends the system request to turn Bluetooth on; because the launcher ignores the
                // result, nothing here changes state when the user answers.
                ZonalButton(
                    text = stringResource(R.string.strap_turn_on_bluetooth),
                    onClick = {
                        enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    },
                    leadingIcon = R.drawable.ic_bluetooth,
                    block = true,
                )
            }

            is StrapSheetState.Searching -> {
                Text(
                    text = stringResource(R.string.strap_searching),
                    style = type.body,
                    color = colors.ink,
                )
                // StrapList returns early on an empty list, so with no devices only the searching
                // text shows.
                StrapList(state.devices, onConnect)
            }

            is StrapSheetState.Results -> StrapList(state.devices, onConnect)

            is StrapSheetState.Connecting -> {
                // A null name falls back to the unnamed string; one line with an ellipsis keeps a
                // long name from wrapping.
                Text(
                    text = state.name ?: stringResource(R.string.strap_unnamed),
                    style = type.body,
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Connecting reuses the searching string, in the muted colour, under the strap's
                // name.
                Text(
                    text = stringResource(R.string.strap_searching),
                    style = type.body,
                    color = colors.inkMuted,
                )
            }

            is StrapSheetState.Connected -> {
                Text(
                    text = state.name ?: stringResource(R.string.strap_unnamed),
                    style = type.body,
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = stringResource(R.string.strap_connected),
                    style = type.body,
                    color = colors.inkMuted,
                )
                ZonalButton(
                    text = stringResource(R.string.strap_disconnect),
                    onClick = onDisconnect,
                    variant = ZonalButtonVariant.Secondary,
                    block = true,
                )
            }

            // CouldNotConnect and Empty both route their button to onSearchAgain, with the same
            // label.
            StrapSheetState.CouldNotConnect -> {
                Text(
                    text = stringResource(R.string.strap_could_not_connect),
                    style = type.body,
                    color = colors.ink,
                )
                ZonalButton(
                    text = stringResource(R.string.strap_search_again),
                    onClick = onSearchAgain,
                    block = true,
                )
            }

            StrapSheetState.Empty -> {
                Text(
                    text = stringResource(R.string.strap_none_found),
                    style = type.body,
                    color = colors.ink,
                )
                StrapTips()
                ZonalButton(
                    text = stringResource(R.string.strap_search_again),
                    onClick = onSearchAgain,
                    block = true,
                )
            }

            is StrapSheetState.NotFound -> {
                // The not-found message takes the name as a format argument, or the unnamed string
                // when the name is null.
                Text(
                    text = stringResource(
                        R.string.strap_could_not_find,
                        state.name ?: stringResource(R.string.strap_unnamed),
                    ),
                    style = type.body,
                    color = colors.ink,
                )
                StrapTips()
                // Same callback as search again, under a different label.
                ZonalButton(
                    text = stringResource(R.string.strap_search_for_straps),
                    onClick = onSearchAgain,
                    block = true,
                )
            }
        }

        // Forget shows below every state except Waiting, and only while canForget is true.
        if (canForget && state !is StrapSheetState.Waiting) {
            ZonalButton(
                text = stringResource(R.string.strap_forget),
                onClick = onForget,
                variant = ZonalButtonVariant.Secondary,
                block = true,
            )
        }
    }
}

/** Troubleshooting hints shown when no strap could be found. */
@Composable
private fun StrapTips() {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    // The three hints are emitted straight into the caller's column rather than their own, so they
    // take its spacing.
    Text(stringResource(R.string.strap_tip_wear), style = type.body, color = colors.inkMuted)
    Text(
        stringResource(R.string.strap_tip_one_connection),
        style = type.body,
        color = colors.inkMuted,
    )
    Text(stringResource(R.string.strap_tip_closer), style = type.body, color = colors.inkMuted)
}

/**
 * Draws one tappable row per scanned device, in list order.
 */
@Composable
private fun StrapList(devices: List<ScannedStrap>, onConnect: (ScannedStrap) -> Unit) {
    // Returning early adds no empty column, so no extra gap appears after the searching text.
    if (devices.isEmpty()) return

    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    Column(verticalArrangement = Arrangement.spacedBy(spacing.space3)) {
        devices.forEach { device ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = spacing.space12)
                    .clickable(role = Role.Button) { onConnect(device) },
                horizontalArrangement = Arrangement.spacedBy(spacing.space3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = device.name ?: stringResource(R.string.strap_unnamed),
                    style = type.body,
                    color = colors.ink,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = stringResource(signalLabel(strapSignal(device.rssi))),
                    style = type.data,
                    color = colors.inkMuted,
                )
            }
        }
    }
}

/** String resource for each signal band; `strapSignal` maps the RSSI to the band. */
private fun signalLabel(signal: StrapSignal): Int =
    when (signal) {
        // This when is used as an expression with no else branch, so every StrapSignal value must
        // have its own branch here.
        StrapSignal.Strong -> R.string.strap_signal_strong
        StrapSignal.Ok -> R.string.strap_signal_ok
        StrapSignal.Weak -> R.string.strap_signal_weak
    }
