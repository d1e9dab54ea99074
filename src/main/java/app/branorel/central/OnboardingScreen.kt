/*
 * Renders the onboarding steps (permissions, telemetry loading, connection check, telemetry
 * warning and vehicle choice) as stateless screens that share one scrolling layout and report user
 * actions through callbacks. Every public screen wraps its content in OnboardingShell, which draws
 * the logo, title and subtitle above it, and all buttons come from the two private button helpers.
 * Only the warning checkbox and the pending vehicle choice are held locally, in remember.
 * Permission state is read from the system and is never updated here: the caller decides when to
 * re-read it by changing refreshKey.
 */
package app.branorel.central

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.branorel.central.telemetry.BydVehicle
import app.branorel.central.telemetry.LOCATION_PERMISSIONS
import app.branorel.central.telemetry.VehicleProfileRuntime
import app.branorel.central.telemetry.VehicleProfileState

/**
 * Permissions step. Pure rendering: every grant is a system Settings/permission
 * round-trip, and a runtime result simply re-reads state via [onPermissionsChanged].
 */
@Composable
fun OnboardingPermissionScreen(
    context: Context,
    refreshKey: Int,
    onPermissionsChanged: () -> Unit,
) {
    // The snapshot is read once for each refreshKey value, so a grant made elsewhere, such as on
    // the overlay Settings page, shows up only after the caller recomposes this screen with a
    // different key. Recomposing with the same key keeps the old flags.
    val state = remember(refreshKey) { OnboardingPermissionState.read(context) }
    // The launcher's result is ignored and the callback only asks the caller to refresh. The
    // granted flags therefore always come from re-reading the system state, not from the grant or
    // denial the launcher returns.
    val runtimePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { onPermissionsChanged() }
    // This launcher is separate from the one above because the location row asks for several
    // permissions in one request, and RequestMultiplePermissions takes an array where
    // RequestPermission takes a single name.
    val runtimePermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { onPermissionsChanged() }

    OnboardingShell(
        title = stringResource(R.string.onboarding_permissions_title),
        subtitle = stringResource(R.string.onboarding_permissions_subtitle),
    ) {
        PermissionRow(
            title = stringResource(R.string.permission_overlay_title),
            reason = stringResource(R.string.permission_overlay_reason),
            granted = state.overlay,
            actionLabel = stringResource(R.string.permission_overlay_action),
            onAction = {
                // The Settings intent may be unavailable; ignore the failure rather
                // than crash.
                runCatching {
                    // The package URI opens the overlay settings for this app only. Settings gives
                    // no result back here, so the row stays ungranted until the caller changes
                    // refreshKey.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.packageName),
                        ),
                    )
                }
            },
        )
        // LOCATION_PERMISSIONS is requested as one batch, and state.location decides whether the
        // row still shows its button.
        PermissionRow(
            title = stringResource(R.string.permission_location_title),
            reason = stringResource(R.string.permission_location_reason),
            granted = state.location,
            actionLabel = stringResource(R.string.permission_location_action),
            onAction = { runtimePermissions.launch(LOCATION_PERMISSIONS) },
        )
        PermissionRow(
            title = stringResource(R.string.permission_notifications_title),
            reason = stringResource(R.string.permission_notifications_reason),
            granted = state.notifications,
            actionLabel = stringResource(R.string.permission_notifications_action),
            onAction = {
                // No-op below Android 13, where this runtime permission does not exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    runtimePermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            },
        )
        PermissionRow(
            title = stringResource(R.string.permission_bluetooth_title),
            reason = stringResource(R.string.permission_bluetooth_reason),
            granted = state.bluetooth,
            actionLabel = stringResource(R.string.permission_bluetooth_action),
            onAction = {
                // No-op below Android 12; BLUETOOTH_CONNECT is runtime-granted only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    runtimePermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }
            },
        )
    }
}

/** Telemetry loading step. Pure rendering while the telemetry read runs. */
@Composable
fun OnboardingTelemetryLoadingScreen() {
    // Takes no parameters and has no callbacks, so moving past this step is left entirely to the
    // caller.
    OnboardingShell(
        title = stringResource(R.string.onboarding_telemetry_loading_title),
        subtitle = stringResource(R.string.onboarding_telemetry_loading_subtitle),
    ) { CircularProgressIndicator(color = Color(0xFFB9ED27)) }
}

/**
 * Connection check step. Shows a progress indicator with either the checking
 * message or, once the check failed, [errorMessage].
 */
@Composable
fun OnboardingConnectionScreen(errorMessage: String?) {
    OnboardingShell(
        title = stringResource(R.string.onboarding_connection_title),
        subtitle = stringResource(R.string.onboarding_connection_subtitle),
    ) {
        // The indicator is drawn in both cases, so it keeps spinning after an error message
        // replaces the checking text.
        CircularProgressIndicator(color = Color(0xFFB9ED27))
        Spacer(Modifier.height(16.dp))
        // A null errorMessage means the check is still running. Any non-null string, even an empty
        // one, is shown in the error colour in place of the checking text.
        Text(
            text = errorMessage ?: stringResource(R.string.onboarding_connection_checking),
            color = if (errorMessage == null) Color(0xFFA9B0B4) else Color(0xFFFFB4AB),
            fontSize = 18.sp,
            lineHeight = 26.sp,
        )
    }
}

/** Telemetry warning step; the user has to acknowledge it before continuing. */
@Composable
fun OnboardingTelemetryWarningScreen(onAcknowledge: () -> Unit) {
    // Starts unchecked every time this screen enters composition. Because it uses remember and not
    // rememberSaveable, the tick is also lost when the activity is recreated.
    var checked by remember { mutableStateOf(false) }

    OnboardingShell(
        title = stringResource(R.string.onboarding_telemetry_warning_title),
        subtitle = stringResource(R.string.onboarding_telemetry_warning_subtitle),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF0B1216),
            tonalElevation = 4.dp,
        ) {
            Column(modifier = Modifier.padding(22.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { checked = it },
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(R.string.onboarding_telemetry_warning_acknowledge),
                        color = Color(0xFFF4F5F4),
                        fontSize = 16.sp,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // onAcknowledge can only be reached after the box is ticked. Unticking it disables
                // the button again.
                OnboardingPrimaryButton(
                    label = stringResource(R.string.onboarding_telemetry_warning_continue),
                    enabled = checked,
                    onClick = onAcknowledge,
                )
            }
        }
    }
}

/** Single vehicle selection from the loaded vehicle profile. */
@Composable
fun OnboardingVehicleScreen(
    state: VehicleProfileState,
    onVehicleSelected: (String) -> Boolean,
) {
    // The pending choice is reset to state.selected?.id whenever the vehicle list or the stored
    // selection changes. For example, if the stored selection is A and the user taps B, a reloaded
    // list resets the choice to A before B is confirmed.
    var selectedId by remember(state.vehicles, state.selected?.id) {
        mutableStateOf(state.selected?.id)
    }

    OnboardingShell(
        title = stringResource(R.string.onboarding_vehicle_title),
        subtitle = stringResource(R.string.onboarding_vehicle_subtitle),
    ) {
        // A load that already has vehicles falls through to the list branch, so the current list
        // stays on screen during a reload. The spinner appears only when nothing is loaded yet.
        if (state.isLoading && state.vehicles.isEmpty()) {
            CircularProgressIndicator(color = Color(0xFFB9ED27))
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.onboarding_vehicle_loading), color = Color(0xFFA9B0B4))
        } else if (state.vehicles.isEmpty()) {
            // With an empty list, offline chooses the offline message, and any other empty result
            // chooses the empty message. Both are followed by a retry button.
            Text(
                text = if (state.offline) {
                    stringResource(R.string.onboarding_vehicle_unavailable_offline)
                } else {
                    stringResource(R.string.onboarding_vehicle_unavailable_empty)
                },
                color = Color(0xFFFFB4AB),
            )
            Spacer(Modifier.height(12.dp))
            // Retry calls VehicleProfileRuntime directly and not through a parameter, so the new
            // state only reaches this screen through the caller's next state value.
            OnboardingSecondaryButton(
                label = stringResource(R.string.onboarding_retry),
                onClick = VehicleProfileRuntime::retry,
            )
        } else {
            // Tapping an option only changes the local selectedId. Nothing is reported to the
            // caller until the confirm button is pressed.
            state.vehicles.forEach { vehicle ->
                VehicleOption(
                    vehicle = vehicle,
                    selected = vehicle.id == selectedId,
                    onClick = { selectedId = vehicle.id },
                )
            }
            Spacer(Modifier.height(8.dp))
            // Stays disabled until some id is chosen. The Boolean returned by onVehicleSelected is
            // not used here.
            OnboardingPrimaryButton(
                label = stringResource(R.string.onboarding_vehicle_confirm),
                enabled = selectedId != null,
                onClick = { selectedId?.let(onVehicleSelected) },
            )
        }
    }
}

/**
 * Lays every step out as a screen-wide box that scrolls as a whole. Inside it, a padded column
 * places the logo, title, subtitle and then the caller's content, spaced 18 dp apart. Tall
 * content, such as many vehicle options, makes the whole page scroll rather than only the content
 * area.
 */
@Composable
private fun OnboardingShell(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050A0D))
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 44.dp, vertical = 36.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OnboardingLogo()
            Text(
                text = title,
                color = Color(0xFFF4F5F4),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = subtitle,
                color = Color(0xFFA9B0B4),
                fontSize = 20.sp,
                lineHeight = 28.sp,
            )
            content()
        }
    }
}

/**
 * Loads the logo from app assets once per composition, because remember has no key. runCatching
 * turns a failure to open the asset into null, and use closes the stream after decoding.
 * BitmapFactory.decodeStream returns null for data it cannot decode, so both kinds of failure lead
 * to the text fallback.
 */
@Composable
private fun OnboardingLogo() {
    val context = LocalContext.current
    val logo = remember {
        runCatching {
            context.assets.open("branorel.png").use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }.getOrNull()
    }
    if (logo != null) {
        Image(
            bitmap = logo.asImageBitmap(),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier
                .fillMaxWidth()
                .height(108.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // Fallback when the logo asset cannot be opened or decoded.
        Text(
            text = stringResource(R.string.app_name),
            color = Color(0xFFB9ED27),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 3.sp,
        )
    }
}

/**
 * Draws one permission card with its title and reason on the left. A granted row swaps the action
 * button for a static granted label, so a permission that is already granted cannot be requested
 * again from here.
 */
@Composable
private fun PermissionRow(
    title: String,
    reason: String,
    granted: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF0B1216),
        tonalElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the text column take all space left over after the trailing label
            // or button, so long reasons wrap instead of pushing the button off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            ) {
                Text(
                    text = title,
                    color = Color(0xFFF4F5F4),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = reason,
                    color = Color(0xFFA9B0B4),
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                )
            }
            Spacer(Modifier.width(16.dp))
            if (granted) {
                Text(
                    text = stringResource(R.string.permission_granted),
                    color = Color(0xFFB9ED27),
                    fontWeight = FontWeight.Bold,
                )
            } else {
                OnboardingPrimaryButton(label = actionLabel, onClick = onAction)
            }
        }
    }
}

/**
 * Draws one selectable vehicle card. The whole surface is clickable, and the selected state
 * changes both the card background and the trailing marker.
 */
@Composable
private fun VehicleOption(vehicle: BydVehicle, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) Color(0xFF20300D) else Color(0xFF0B1216),
        tonalElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            ) {
                Text(
                    text = vehicle.name,
                    color = Color(0xFFF4F5F4),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Blank fields are dropped before joining. For example, a manufacturer of "X" with
                // a blank propulsion gives "X" with no separator. If both are blank, the detail
                // line and its spacer are omitted.
                val details = listOf(vehicle.manufacturer, vehicle.propulsion)
                    .filter { it.isNotBlank() }
                if (details.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = details.joinToString(" • "),
                        color = Color(0xFFA9B0B4),
                        fontSize = 16.sp,
                    )
                }
            }
            // A selected card shows a check mark in bold, and the others show the localised select
            // label in normal weight.
            Text(
                text = if (selected) "✓" else stringResource(R.string.onboarding_vehicle_select),
                color = if (selected) Color(0xFFB9ED27) else Color(0xFFA9B0B4),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/**
 * Shared filled button with a minimum height of 56 dp. enabled defaults to true, so only callers
 * that gate an action, such as the warning and vehicle confirm buttons, pass it. The disabled
 * colours make a gated button look visibly inactive.
 */
@Composable
private fun OnboardingPrimaryButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFB9ED27),
            contentColor = Color(0xFF050A0D),
            disabledContainerColor = Color(0xFF39442B),
            disabledContentColor = Color(0xFFA9B0B4),
        ),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
    ) {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Outlined counterpart of the primary button with the same height, shape and padding. It has no
 * enabled parameter, so it is always clickable. Here it is used only for retry.
 */
@Composable
private fun OnboardingSecondaryButton(
    label: String,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 56.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, Color(0xFFB9ED27)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB9ED27)),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
    ) {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
