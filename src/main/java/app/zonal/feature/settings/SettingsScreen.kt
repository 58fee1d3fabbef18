/*
 * Builds a scrolling settings screen from a view model taken from the application's container. The
 * view model's flows are collected as lifecycle-aware state and passed into stateless section
 * composables, whose callbacks go straight back to the view model's setters. Opening the zones and
 * about pages is left to lambdas supplied by the caller. Each section is a full-width block with a
 * one-dp rule drawn along its bottom. In a switch row the row handles the toggle and the Switch
 * only draws it, and a disabled row is dimmed by alpha.
 */
package app.zonal.feature.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.data.settings.PaceUnit
import app.zonal.data.settings.VoiceSettings
import app.zonal.ui.components.SegmentedControl
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.components.ZonalButtonVariant
import app.zonal.ui.theme.ZonalTheme
import app.zonal.voice.SpeakerStatus

/** Settings hub. */
@Composable
fun SettingsScreen(
    onOpenZones: () -> Unit,
    onOpenAbout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a ZonalApplication, so
    // every host of this screen must run under that application class.
    val container = (context.applicationContext as ZonalApplication).container
    // The view model belongs to the nearest ViewModelStoreOwner, so the factory is used only the
    // first time. Later recompositions get the same instance back along with its current state.
    val viewModel: SettingsViewModel = viewModel(
        factory = container.settingsViewModelFactory(),
    )
    // Each of these collects only while the lifecycle is at least STARTED, and recomposes the
    // screen when a new value arrives.
    val demoMode by viewModel.demoMode.collectAsStateWithLifecycle()
    val recording by viewModel.recording.collectAsStateWithLifecycle()
    val paceUnit by viewModel.paceUnit.collectAsStateWithLifecycle()
    val voiceSettings by viewModel.voiceSettings.collectAsStateWithLifecycle()
    val speakerStatus by viewModel.speakerStatus.collectAsStateWithLifecycle()
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    val appName = stringResource(R.string.app_name)
    // The sample is resolved here during composition because stringResource can only be called
    // from a composable, not from inside the onTestVoice click lambda.
    val voiceSample = stringResource(R.string.settings_voice_sample, appName)

    // The background comes before verticalScroll so it fills the viewport. Both paddings come
    // after it, so they pad the scrolling content and the bottom space8 appears only once the user
    // scrolls to the end.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.gutter)
            .padding(bottom = spacing.space8),
    ) {
        Text(
            text = stringResource(R.string.nav_settings),
            color = colors.ink,
            style = type.title,
            modifier = Modifier.padding(vertical = spacing.space3),
        )

        // drawBehind comes before padding, so the rule sits at the bottom of the padded box.
        // clickable also comes before padding, so the vertical padding counts as part of the touch
        // area.
        Text(
            text = stringResource(R.string.settings_heart_rate_zones),
            color = colors.ink,
            style = type.body.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind { hairline(colors.line) }
                .clickable(role = Role.Button, onClick = onOpenZones)
                .padding(vertical = spacing.space4),
        )

        // The toggle value goes straight to viewModel.setDemoMode. While recording is true the
        // section blocks the change itself, not the view model.
        DemoModeSection(
            enabled = demoMode,
            recording = recording,
            onCheckedChange = viewModel::setDemoMode,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind { hairline(colors.line) }
                .padding(vertical = spacing.space4),
            verticalArrangement = Arrangement.spacedBy(spacing.space3),
        ) {
            Text(
                text = stringResource(R.string.settings_pace),
                color = colors.ink,
                style = type.body.copy(fontWeight = FontWeight.Medium),
            )
            // The option order in this list must match both the index mapping below and the index
            // check in onSelect.
            SegmentedControl(
                options = listOf(
                    stringResource(R.string.pace_unit_kmh),
                    stringResource(R.string.pace_unit_min_per_km),
                ),
                selectedIndex = when (paceUnit) {
                    // For example, MIN_PER_KM highlights index 1, the second label.
                    PaceUnit.KMH -> 0
                    PaceUnit.MIN_PER_KM -> 1
                    null -> -1 // no segment selected
                },
                onSelect = {
                    viewModel.setPaceUnit(if (it == 1) PaceUnit.MIN_PER_KM else PaceUnit.KMH)
                },
            )
        }

        // When this is false the whole voice section is left out of composition, not just
        // disabled.
        if (container.featureAccess.canUseVoiceCoaching) {
            VoiceSection(
                settings = voiceSettings,
                status = speakerStatus,
                onVoiceEnabled = viewModel::setVoiceEnabled,
                onSteps = viewModel::setVoiceSteps,
                onCountdowns = viewModel::setVoiceCountdowns,
                onWarnings = viewModel::setVoiceWarnings,
                onTestVoice = { viewModel.testVoice(voiceSample) },
                onOpenTextToSpeechSettings = { openTextToSpeechSettings(context) },
            )
        }

        Text(
            text = stringResource(R.string.settings_about, appName),
            color = colors.ink,
            style = type.body.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind { hairline(colors.line) }
                .clickable(role = Role.Button, onClick = onOpenAbout)
                .padding(vertical = spacing.space4),
        )
    }
}

@Composable
private fun DemoModeSection(
    enabled: Boolean,
    recording: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind { hairline(colors.line) }
            .padding(vertical = spacing.space4),
        verticalArrangement = Arrangement.spacedBy(spacing.space2),
    ) {
        // The row goes dead while recording, and the note below says why.
        SettingsSwitchRow(
            label = stringResource(R.string.settings_demo_mode),
            checked = enabled,
            enabled = !recording,
            onCheckedChange = onCheckedChange,
        )
        Text(
            text = stringResource(R.string.settings_demo_mode_body, stringResource(R.string.app_name)),
            color = colors.inkMuted,
            style = type.bodyS,
        )
        // This shows the reason the switch above is dimmed and does not respond.
        if (recording) {
            Text(
                text = stringResource(R.string.settings_demo_mode_locked),
                color = colors.inkMuted,
                style = type.bodyS,
            )
        }
    }
}

@Composable
private fun VoiceSection(
    settings: VoiceSettings,
    status: SpeakerStatus,
    onVoiceEnabled: (Boolean) -> Unit,
    onSteps: (Boolean) -> Unit,
    onCountdowns: (Boolean) -> Unit,
    onWarnings: (Boolean) -> Unit,
    onTestVoice: () -> Unit,
    onOpenTextToSpeechSettings: () -> Unit,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind { hairline(colors.line) }
            .padding(vertical = spacing.space4),
        verticalArrangement = Arrangement.spacedBy(spacing.space2),
    ) {
        // The master voice switch is always enabled. The three switches after it follow
        // settings.enabled, so turning voice off dims them but keeps their checked values.
        SettingsSwitchRow(
            label = stringResource(R.string.settings_voice),
            checked = settings.enabled,
            enabled = true,
            onCheckedChange = onVoiceEnabled,
        )
        SettingsSwitchRow(
            label = stringResource(R.string.settings_voice_steps),
            checked = settings.steps,
            enabled = settings.enabled,
            onCheckedChange = onSteps,
        )
        SettingsSwitchRow(
            label = stringResource(R.string.settings_voice_countdowns),
            checked = settings.countdowns,
            enabled = settings.enabled,
            onCheckedChange = onCountdowns,
        )
        SettingsSwitchRow(
            label = stringResource(R.string.settings_voice_warnings),
            checked = settings.warnings,
            enabled = settings.enabled,
            onCheckedChange = onWarnings,
        )

        // When the speaker is Unavailable, the test button is replaced by a shortcut to the system
        // text-to-speech settings. For any other status the test button is shown, but it responds
        // only when the status is Ready.
        if (status == SpeakerStatus.Unavailable) {
            Text(
                text = stringResource(R.string.settings_voice_unavailable),
                color = colors.inkMuted,
                style = type.bodyS,
                modifier = Modifier.padding(top = spacing.space2),
            )
            ZonalButton(
                text = stringResource(R.string.settings_voice_open_tts),
                onClick = onOpenTextToSpeechSettings,
                variant = ZonalButtonVariant.Secondary,
            )
        } else {
            ZonalButton(
                text = stringResource(R.string.settings_voice_test),
                onClick = onTestVoice,
                variant = ZonalButtonVariant.Secondary,
                enabled = status == SpeakerStatus.Ready,
            )
        }
    }
}

@Composable
private fun SettingsSwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = spacing.space12)
            .alpha(if (enabled) 1f else DisabledAlpha)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            color = colors.ink,
            style = type.body.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier
                .weight(1f)
                .padding(end = spacing.space3),
        )
        // With a null onCheckedChange the Switch ignores input, so only the row's toggleable
        // handles taps and there is a single toggle target.
        Switch(
            checked = checked,
            onCheckedChange = null,
            // The row toggles (toggleable above); the Switch draws the state only.
            modifier = Modifier.clearAndSetSemantics { },
            colors = settingsSwitchColors(),
        )
    }
}

/**
 * The disabled colours repeat the enabled ones because SettingsSwitchRow already dims a disabled row
 * with alpha. Different disabled colours would dim it a second time.
 */
@Composable
private fun settingsSwitchColors(): SwitchColors {
    val colors = ZonalTheme.colors
    return SwitchDefaults.colors(
        checkedThumbColor = colors.onPrimary,
        checkedTrackColor = colors.primary,
        uncheckedThumbColor = colors.surface,
        uncheckedTrackColor = colors.surfaceSunken,
        uncheckedBorderColor = colors.lineStrong,
        disabledCheckedThumbColor = colors.onPrimary,
        disabledCheckedTrackColor = colors.primary,
        disabledUncheckedThumbColor = colors.surface,
        disabledUncheckedTrackColor = colors.surfaceSunken,
        disabledUncheckedBorderColor = colors.lineStrong,
    )
}

/** Opens Android's text-to-speech settings, falling back to the engine's voice data installer. */
private fun openTextToSpeechSettings(context: Context) {
    // Both intents are built up front and tried in order: the settings screen first, then the data
    // installer.
    val settings = Intent("com.android.settings.TTS_SETTINGS")
    val install = Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
    try {
        context.startActivity(settings)
    } catch (_: ActivityNotFoundException) {
        try {
            context.startActivity(install)
        } catch (_: ActivityNotFoundException) {
            // No handler available.
        }
    }
}

/** One-dp rule along the bottom edge of the box. */
private fun DrawScope.hairline(color: Color) {
    // The thickness is converted to pixels so the rule stays one dp at any density.
    val thickness = 1.dp.toPx()
    // The line is centred half a stroke above the bottom, so it sits fully inside the box. For
    // example, at density 2 the thickness is 2 px, so a box 100 px tall gets y = 99 and the stroke
    // covers 98 to 100.
    val y = size.height - thickness / 2f
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = thickness,
    )
}

/** Opacity for a disabled toggleable row. */
private const val DisabledAlpha = 0.38f
