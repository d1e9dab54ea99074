/*
 * Shows the app update that AppUpdateRuntime found and verified, while its state asks for the
 * dialog: version, release notes in the app's language, download progress, and the next step
 * (download, install, or allow installs first). A mandatory update cannot be put off.
 */
package app.branorel.central

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.branorel.central.platform.update.AppUpdateRuntime
import app.branorel.central.platform.update.AppUpdateStatus

@Composable
fun AppUpdateDialog() {
    val state by AppUpdateRuntime.state.collectAsStateWithLifecycle()
    val update = state.update ?: return
    if (!state.dialogVisible) return
    val mandatory = update.effectiveMandatory
    val notes = if (AppLanguagePreferences.selected(LocalContext.current) == AppLanguage.PT_BR) {
        update.manifest.releaseNotes.ptBr
    } else {
        update.manifest.releaseNotes.en
    }
    Dialog(
        onDismissRequest = { if (!mandatory) AppUpdateRuntime.dismiss() },
        properties = DialogProperties(dismissOnBackPress = !mandatory, dismissOnClickOutside = !mandatory)
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 640.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color(0xFF111722),
            tonalElevation = 12.dp
        ) {
            Column(modifier = Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    text = stringResource(if (mandatory) R.string.update_required_title else R.string.update_available_title),
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(stringResource(R.string.update_available_message, update.manifest.versionName), color = Color(0xFFD8E3D8))
                Text(stringResource(R.string.update_release_notes_title), color = Color.White, fontWeight = FontWeight.SemiBold)
                Text(notes, color = Color(0xFFD8E3D8), fontSize = 14.sp)
                if (state.status == AppUpdateStatus.DOWNLOADING) {
                    Text(stringResource(R.string.update_downloading), color = MaterialTheme.colorScheme.primary)
                    LinearProgressIndicator(
                        progress = { if (state.totalBytes > 0) state.downloadedBytes.toFloat() / state.totalBytes else 0f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (state.error != null) Text(stringResource(R.string.update_error), color = Color(0xFFFF8A80))
                if (state.needsInstallPermission) Text(stringResource(R.string.update_install_permission), color = Color(0xFFD8E3D8))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    if (!mandatory) {
                        TextButton(onClick = AppUpdateRuntime::dismiss) { Text(stringResource(R.string.update_later)) }
                    }
                    when (state.status) {
                        AppUpdateStatus.READY_TO_INSTALL -> Button(onClick = AppUpdateRuntime::install) {
                            Text(stringResource(if (state.needsInstallPermission) R.string.update_allow_install else R.string.update_install))
                        }
                        AppUpdateStatus.DOWNLOADING -> Button(onClick = {}, enabled = false) {
                            Text(stringResource(R.string.update_downloading))
                        }
                        else -> Button(onClick = AppUpdateRuntime::download) { Text(stringResource(R.string.update_download)) }
                    }
                }
            }
        }
    }
}
