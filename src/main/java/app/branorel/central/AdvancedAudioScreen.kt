/*
 * Builds a full-screen editor for several simultaneous audio outputs, each held by
 * AudioOutputManager. The screen lists manager.outputs as cards, and every edit on a card writes
 * into that Output object and then calls the manager or the output to apply it, so the manager and
 * its outputs hold all state apart from which menus are open. Device and routing changes always
 * set the field first and call applyRouting after it. Refresh and Back are handed to the caller
 * through onRefresh and onClose, and the caller also supplies the device list.
 */
package app.branorel.central

import android.media.AudioDeviceInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.branorel.central.audio.AUTO_DEVICE
import app.branorel.central.audio.AudioOutputManager
import app.branorel.central.audio.AudioRouting
import app.branorel.central.audio.GainSlider

/**
 * Tela de várias saídas de áudio simultâneas, cada uma com dispositivo,
 * roteamento e volume próprios.
 */
@Composable
fun AdvancedAudioScreen(
  manager: AudioOutputManager,
  devices: List<AudioDeviceInfo>,
  onRefresh: () -> Unit,
  onClose: () -> Unit
) {
  // Each device list from the caller (on opening and after Refresh) tells the manager what is
  // connected, so an output whose device is gone falls back to the system default.
  LaunchedEffect(devices) { manager.handleDevicesChanged(devices) }
  Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0B0E14)) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(appText("Áudio avançado", "Advanced audio"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          OutlinedButton(onClick = onRefresh) {
            Text(appText("Atualizar", "Refresh"))
          }
          Button(onClick = onClose) {
            Text(appText("Voltar", "Back"))
          }
        }
      }

      Text(
        appText(
          "Use várias saídas simultâneas, escolhendo dispositivo, roteamento e volume. O equalizador geral do sample é compartilhado por todas elas.",
          "Use multiple simultaneous outputs by choosing the device, routing, and volume. The sample global equalizer is shared by all of them."
        ),
        color = Color(0xFF9AA4B2),
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
      )

      // weight(1f) gives this column only the height left under the header and hint, so the cards
      // scroll while the title row and buttons stay fixed.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
      ) {
        // Keying on the output object ties each card's remembered menu flags to that output, so
        // removing an earlier output does not move an open menu onto the card that slides into its
        // place.
        manager.outputs.forEachIndexed { index, output ->
          key(output) {
            OutputCard(manager, output, index, devices)
          }
        }
        // The add button is disabled whenever manager.available is false; addOutput itself stops
        // at MAX_OUTPUTS.
        OutlinedButton(
          onClick = { manager.addOutput() },
          enabled = manager.available
        ) {
          Text(appText("+ Adicionar saída (até ${AudioOutputManager.MAX_OUTPUTS})", "+ Add output (up to ${AudioOutputManager.MAX_OUTPUTS})"))
        }
        // The bottom spacer leaves room below the add button so it can scroll clear of the screen
        // edge.
        Spacer(Modifier.height(24.dp))
      }
    }
  }
}

/**
 * Draws one output's controls, and each control writes straight into the given Output. The index
 * is used only to number the title.
 */
@Composable
private fun OutputCard(manager: AudioOutputManager, output: AudioOutputManager.Output, index: Int, devices: List<AudioDeviceInfo>) {
  val context = LocalContext.current
  // These flags are local to the card and only record whether each dropdown is open; the output's
  // settings live in the Output itself.
  var deviceMenu by remember { mutableStateOf(false) }
  var usageMenu by remember { mutableStateOf(false) }
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(Color(0xFF141A24))
      .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Non-primary titles count from one, so the output at index 2 is titled "Output 3".
      val title =
        if (output.primary) appText("Saída principal", "Primary output") else appText("Saída ${index + 1}", "Output ${index + 1}")
      Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
          if (output.enabled) appText("Ligada", "On") else appText("Desligada", "Off"),
          color = Color(0xFF9AA4B2), fontSize = 12.sp
        )
        // The switch shows output.enabled and leaves the change to manager.setEnabled instead of
        // writing the field here.
        Switch(checked = output.enabled, onCheckedChange = { manager.setEnabled(output, it) })
      }
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(appText("Dispositivo:", "Device:"), color = Color(0xFFB9C2D0), fontSize = 12.sp, modifier = Modifier.width(90.dp))
      Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { deviceMenu = true }) {
          // With no device set, the label falls back to the system-default text.
          val label = output.device?.let { AudioRouting.deviceLabel(context, it) }
          Text((label ?: appText("Padrão do sistema", "System default")) + " ▾")
        }
        DropdownMenu(expanded = deviceMenu, onDismissRequest = { deviceMenu = false }) {
          // Choosing the default stores AUTO_DEVICE in deviceId before applyRouting runs, so
          // routing reads the new choice.
          DropdownMenuItem(
            text = { Text(appText("Padrão do sistema", "System default")) },
            onClick = {
              output.deviceId = AUTO_DEVICE
              manager.applyRouting(output)
              deviceMenu = false
            }
          )
          devices.forEach { device ->
            val label = AudioRouting.deviceLabel(context, device)
            // The list holds whatever devices the caller passes, sinks and sources alike, so each
            // entry is marked as output or input to tell them apart.
            val suffix = if (device.isSink) appText(" (saída)", " (out)") else appText(" (ENTRADA)", " (IN)")
            DropdownMenuItem(
              text = { Text(label + suffix) },
              onClick = {
                output.deviceId = device.id
                manager.applyRouting(output)
                deviceMenu = false
              }
            )
          }
        }
      }
    }
    // The warning shows while output.deviceMissing is true, which the manager or output sets and
    // this screen only reads.
    if (output.deviceMissing) {
      Text(
        appText("Dispositivo desconectado — voltou ao padrão do sistema.", "Device disconnected — returned to system default."),
        color = Color(0xFFFFB74D), fontSize = 12.sp
      )
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(appText("Roteamento:", "Routing:"), color = Color(0xFFB9C2D0), fontSize = 12.sp, modifier = Modifier.width(90.dp))
      Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { usageMenu = true }) {
          Text(AudioRouting.usageLabel(context, output.usageIndex) + " ▾")
        }
        DropdownMenu(expanded = usageMenu, onDismissRequest = { usageMenu = false }) {
          // The chosen entry's position in AudioRouting.USAGES is what gets stored, so usageIndex
          // stays a valid index into that list.
          AudioRouting.USAGES.forEachIndexed { i, usage ->
            DropdownMenuItem(
              text = { Text(usageOptionText(usage)) },
              onClick = {
                output.usageIndex = i
                manager.applyRouting(output)
                usageMenu = false
              }
            )
          }
        }
      }
    }

    // Slot 4 of the gains array is the per-output volume, limited by the slider to 0 to 2, so a
    // value above 1 asks for more than unity gain.
    GainSlider(appText("Volume da saída", "Output volume"), output.gains[4], 0f..2f) {
      // The edit goes into a copy that is then assigned back whole, so output.gains is replaced
      // with a new array instead of being changed in place, and applyGains runs only after the new
      // array is in place.
      val arr = output.gains.copyOf()
      arr[4] = it
      output.gains = arr
      output.applyGains()
    }

    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // The primary output gets neither button, so it can't be removed here and serves as the
      // source for copyFromPrimary.
      if (!output.primary) {
        OutlinedButton(onClick = { manager.copyFromPrimary(output) }) { Text(appText("Copiar principal", "Copy primary")) }
        OutlinedButton(onClick = { manager.removeOutput(output) }) { Text(appText("Remover", "Remove")) }
      }
    }
  }
}

/** Rótulo do usage no idioma do app. */
@Composable
private fun usageOptionText(option: AudioRouting.UsageOption): String = appText(option.label, option.labelEn)
