/*
 * The garage's Settings section: the app language (saved, then the activity is recreated so every
 * text follows), the app version and version code, disconnecting this device from its account
 * after a confirmation, and the way back to the cars.
 */
package app.branorel.central

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * [onDisconnect] signs the device out and calls its argument once the local data is gone; null
 * when there is no account to leave.
 */
@Composable
internal fun SettingsPane(
    modifier: Modifier,
    onClose: () -> Unit,
    fontFamily: FontFamily,
    onDisconnect: ((onDone: () -> Unit) -> Unit)?,
) {
    val context = LocalContext.current
    val current = AppLanguagePreferences.selected(context)
    var confirming by remember { mutableStateOf(false) }
    var disconnecting by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .background(GarageColors.Background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row {
            GarageText(stringResource(R.string.settings_title), fontFamily, 28.sp, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            OutlinedButton(onClick = onClose) { Text(stringResource(R.string.back)) }
        }
        SettingsCard(stringResource(R.string.settings_language_title), stringResource(R.string.settings_language_subtitle), fontFamily) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AppLanguage.entries.forEach { language ->
                    val isCurrent = language == current
                    val shape = RoundedCornerShape(14.dp)
                    GarageText(
                        "${language.flag}  ${language.displayName}",
                        fontFamily,
                        16.sp,
                        modifier = Modifier
                            .clip(shape)
                            .background(if (isCurrent) GarageColors.Lime.copy(alpha = 0.15f) else Color.Transparent)
                            .border(1.dp, if (isCurrent) GarageColors.Lime else GarageColors.Border, shape)
                            .clickable(enabled = !isCurrent, role = Role.RadioButton) {
                                AppLanguagePreferences.save(context, language)
                                context.findActivity()?.recreate()
                            }
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                        color = if (isCurrent) GarageColors.Lime else GarageColors.Text,
                    )
                }
            }
        }
        SettingsCard(stringResource(R.string.settings_version_label), BuildConfig.VERSION_NAME, fontFamily) {
            GarageText(
                "${stringResource(R.string.settings_version_code_label)}: ${BuildConfig.VERSION_CODE}",
                fontFamily,
                14.sp,
                color = GarageColors.Muted,
            )
        }
        if (onDisconnect != null) {
            SettingsCard(stringResource(R.string.settings_disconnect_title), stringResource(R.string.settings_disconnect_body), fontFamily) {
                OutlinedButton(onClick = { confirming = true }, enabled = !disconnecting) {
                    Text(stringResource(if (disconnecting) R.string.settings_disconnecting else R.string.settings_disconnect_action))
                }
            }
        }
    }
    if (confirming && onDisconnect != null) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.settings_disconnect_confirm_title)) },
            text = { Text(stringResource(R.string.settings_disconnect_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    disconnecting = true
                    onDisconnect { disconnecting = false }
                }) { Text(stringResource(R.string.settings_disconnect_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.settings_cancel)) }
            },
        )
    }
}

@Composable
private fun SettingsCard(title: String, subtitle: String, fontFamily: FontFamily, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(GarageColors.Panel)
            .border(1.dp, GarageColors.Border, shape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        GarageText(title, fontFamily, 20.sp, fontWeight = FontWeight.SemiBold)
        GarageText(subtitle, fontFamily, 14.sp, color = GarageColors.Muted)
        content()
    }
}

/** The activity behind a (possibly wrapped) context. */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
