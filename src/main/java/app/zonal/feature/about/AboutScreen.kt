/*
 * Builds three secondary Compose screens, About, Privacy policy and Licences. Each is a full-size
 * column on the theme canvas, with a fixed header row (back button and title) above a weighted,
 * vertically scrolling body. None of the screens holds navigation state: every exit goes back to
 * the caller through the onBack, onOpenPrivacy and onOpenLicences lambdas. About also asks
 * PackageManager for the installed version. Licences loads a bundled font licence from assets once
 * and falls back to a string resource when the read fails. All colors, type styles and spacing
 * come from ZonalTheme.
 */
package app.zonal.feature.about

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.ui.theme.ZonalTheme
import app.zonal.ui.theme.tabularFigures
import java.io.IOException

/**
 * About, Privacy policy and Licences, grouped as one helper: three mostly static
 * read-only text surfaces.
 *
 * The version line reads the installed build from PackageManager.
 */

/** Asset path of the Geist font licence reproduced on the Licences screen. */
private const val FontLicenceAsset = "licences/geist-ofl.txt"

/**
 * Stateless screen whose only outputs are its three callbacks; the caller decides where back,
 * privacy and licences lead, and modifier applies only to the outer column.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenLicences: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val space = ZonalTheme.spacing

    // fillMaxSize with the canvas background makes the screen opaque. Only the inner column
    // scrolls, so the header stays fixed.
    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        ScreenHeader(title = stringResource(R.string.about_title), onBack = onBack)

        // weight(1f) sizes the scroll area to the height left below the header. Because the
        // padding comes after verticalScroll, it sits inside the scrolled content, so the bottom
        // space8 scrolls into view after the last row instead of being a fixed inset.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = space.gutter)
                    .padding(bottom = space.space8),
            verticalArrangement = Arrangement.spacedBy(space.space4),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(space.space12 * 2f),
            )

            Text(
                text = stringResource(R.string.app_name),
                color = colors.ink,
                style = type.title,
            )

            Text(
                text = installedVersionLabel(),
                color = colors.inkMuted,
                style = type.bodyS.tabularFigures(),
            )

            // Both this string and the medical notice below take the app name as their only format
            // argument, so each resource must keep exactly one placeholder for it.
            Text(
                text = stringResource(R.string.about_summary, stringResource(R.string.app_name)),
                color = colors.ink,
                style = type.body,
            )

            Text(
                text = stringResource(R.string.about_medical, stringResource(R.string.app_name)),
                color = colors.ink,
                style = type.body,
            )

            // This top padding adds to the spacedBy gap above, so the two link rows sit further
            // from the text than the paragraphs sit from each other.
            Column(modifier = Modifier.padding(top = space.space4)) {
                val style = type.body.copy(fontWeight = FontWeight.Medium)
                // Modifier order matters here. drawBehind comes before padding, so the hairline
                // spans the full padded row and lands on its bottom edge. clickable also comes
                // before padding, so the padded area is part of the touch target and ripple.
                Text(
                    text = stringResource(R.string.about_privacy),
                    color = colors.ink,
                    style = style,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .drawBehind { hairline(colors.line) }
                            .clickable(role = Role.Button, onClick = onOpenPrivacy)
                            .padding(vertical = space.space4),
                )
                Text(
                    text = stringResource(R.string.about_licences),
                    color = colors.ink,
                    style = style,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .drawBehind { hairline(colors.line) }
                            .clickable(role = Role.Button, onClick = onOpenLicences)
                            .padding(vertical = space.space4),
                )
            }
        }
    }
}

/**
 * Uses the same frame as AboutScreen, but the body is one string resource with the app name
 * substituted. With a single child there is no spacedBy, so the top space4 padding alone separates
 * the text from the header.
 */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val space = ZonalTheme.spacing

    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        ScreenHeader(title = stringResource(R.string.privacy_title), onBack = onBack)

        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = space.gutter)
                    .padding(top = space.space4, bottom = space.space8),
        ) {
            Text(
                text = stringResource(R.string.privacy_policy_body, stringResource(R.string.app_name)),
                color = colors.ink,
                style = type.body,
            )
        }
    }
}

@Composable
fun LicencesScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The context is read here because a composition local can only be read in composable scope,
    // and the remember lambda is not one. With no keys, the asset is read once, synchronously,
    // when the screen enters composition, not on each recomposition.
    val context = LocalContext.current
    // A failed read renders a placeholder instead of aborting the screen.
    val fontLicence = remember { readAssetText(context, FontLicenceAsset) }

    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val space = ZonalTheme.spacing

    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        ScreenHeader(title = stringResource(R.string.licences_title), onBack = onBack)

        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = space.gutter)
                    .padding(top = space.space4, bottom = space.space8),
            verticalArrangement = Arrangement.spacedBy(space.space4),
        ) {
            Text(
                text = stringResource(R.string.licences_geist_title),
                color = colors.ink,
                style = type.title,
            )
            Text(
                text = stringResource(R.string.licences_geist_licence),
                color = colors.inkMuted,
                style = type.bodyS,
            )
            // A null here means readAssetText caught an IOException, for example a missing asset,
            // so the licences_font_missing text is shown instead.
            Text(
                text = fontLicence ?: stringResource(R.string.licences_font_missing),
                color = colors.ink,
                style = type.bodyS,
            )

            // Each section title after the first adds top padding to the spacedBy gap, which
            // separates the sections more than the lines within a section.
            Text(
                text = stringResource(R.string.licences_symbols_title),
                color = colors.ink,
                style = type.title,
                modifier = Modifier.padding(top = space.space4),
            )
            Text(
                text = stringResource(R.string.licences_symbols_body),
                color = colors.ink,
                style = type.body,
            )

            Text(
                text = stringResource(R.string.licences_libraries_title),
                color = colors.ink,
                style = type.title,
                modifier = Modifier.padding(top = space.space4),
            )
            // The libraries body also takes the app name as its format argument.
            Text(
                text = stringResource(R.string.licences_libraries_body, stringResource(R.string.app_name)),
                color = colors.ink,
                style = type.body,
            )
        }
    }
}

// region Shared pieces

/**
 * The full-screen header the secondary screens share: a back affordance, then the
 * screen title in the `title` role.
 */
@Composable
private fun ScreenHeader(title: String, onBack: () -> Unit) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val space = ZonalTheme.spacing

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = space.gutter)
                .padding(vertical = space.space3),
        horizontalArrangement = Arrangement.spacedBy(space.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box fixes the touch target at space12 regardless of the icon size. The space6 icon
        // is centered inside it, for example a 24dp icon in a 48dp target if those are the token
        // values.
        Box(
            modifier =
                Modifier
                    .size(space.space12)
                    .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // The label lives on the icon because the clickable Box carries no description of its
            // own.
            Icon(
                painter = painterResource(R.drawable.ic_arrow_back),
                contentDescription = stringResource(R.string.action_back),
                modifier = Modifier.size(space.space6),
                tint = colors.ink,
            )
        }
        Text(text = title, color = colors.ink, style = type.title)
    }
}

/**
 * The version line as read from the running package: version name, then the
 * build number.
 */
@Composable
private fun installedVersionLabel(): String {
    val context = LocalContext.current
    // The PackageInfoFlags overload exists from API 33 (TIRAMISU). Older releases need the
    // int-flags overload, which is deprecated on 33 and above, hence the suppression. Flags of 0
    // request no extra sections for the app's own package.
    val packageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
    // longVersionCode packs versionCodeMajor into the high 32 bits above versionCode, and it is
    // printed as a plain decimal.
    val build = packageInfo.longVersionCode.toString()
    // A null versionName becomes an empty string, so the format always receives two arguments. For
    // example, name 1.4.0 and code 27 are passed as "1.4.0" and "27".
    return stringResource(R.string.about_version, packageInfo.versionName ?: "", build)
}

/** Reads a UTF-8 text asset, or null when it cannot be read. */
private fun readAssetText(context: Context, path: String): String? =
    try {
        // use closes the reader and the asset stream even if readText throws. Only IOException is
        // turned into null; any other exception propagates to the caller.
        context.assets.open(path).bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }

/** The hairline rule the grouped rows are ruled by: 1dp along the bottom edge. */
private fun DrawScope.hairline(color: Color) {
    // Converts 1dp to pixels for the current density, for example 3px at density 3.
    val stroke = 1.dp.toPx()
    // The line's centre sits half a stroke above the bottom, so the whole stroke stays inside the
    // bounds. With a 3px stroke on a 150px row, y is 148.5 and the line covers 147 to 150.
    drawLine(
        color = color,
        start = Offset(0f, size.height - stroke / 2f),
        end = Offset(size.width, size.height - stroke / 2f),
        strokeWidth = stroke,
    )
}

// endregion
