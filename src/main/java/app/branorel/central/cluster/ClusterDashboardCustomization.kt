/*
 * Renders a customization button and a dialog for dashboards that have a web skin, and lets the
 * user change that skin's colors and settings. The button looks up the skin id, and the dialog
 * loads the skin's manifest. It merges the manifest with the overrides collected from
 * WebSkinSettingsStore into a resolved config, which feeds the swatch rows and the dropdown
 * selectors. Every pick is written straight to the store. The store's overrides flow is collected,
 * so each write recomputes the resolved config and the dialog redraws with the new value.
 */
package app.branorel.central.cluster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import app.branorel.central.appText
import app.branorel.central.webskin.WebSkinCatalog
import app.branorel.central.webskin.WebSkinColors
import app.branorel.central.webskin.WebSkinManifest
import app.branorel.central.webskin.WebSkinManifestResult
import app.branorel.central.webskin.WebSkinResolvedConfig
import app.branorel.central.webskin.WebSkinSettingSpec
import app.branorel.central.webskin.WebSkinSettingsStore

import kotlinx.serialization.json.JsonPrimitive

/**
 * Width-to-height ratio of 8:3, about 2.67. Being internal, it is visible to the whole module, not
 * only this file.
 */
internal const val CLUSTER_ASPECT_RATIO = 800f / 300f

/**
 * Swatches for every color slot except "background". The entries are lowercase "#rrggbb", so they
 * compare directly against the lowercased active value in ColorSlotRow.
 */
private val ACCENT_PALETTE = listOf(
  "#36d6ff", "#00e5a0", "#7cff4f", "#ffd23f", "#ff7a1a",
  "#ff2d3d", "#ff4fd8", "#9b6bff", "#f2f5f8", "#7d8794",
)
/**
 * Dark swatches, offered only for the "background" slot.
 */
private val BACKGROUND_PALETTE = listOf(
  "#000000", "#05070a", "#0b1220", "#10141a", "#1a0d12", "#0d1a14", "#1b1b1f",
)

/**
 * The shadow, clip and border all use this one shape, so their rounded outlines coincide.
 */
private val MenuShape = RoundedCornerShape(20.dp)

/**
 * Customization entry point for skinned dashboards. Renders an `OutlinedButton` that opens a
 * dialog for picking the skin's colors and settings. Renders nothing when the dashboard has no
 * web skin.
 *
 * Selection flows immediately to [WebSkinSettingsStore].
 */
@Composable
internal fun WebSkinCustomizeButton(dashboardId: String, enabled: Boolean) {
  // Returning here, before any state is remembered, means a dashboard without a skin composes
  // nothing at all.
  val skinId = WebSkinCatalog.skinIdFor(dashboardId) ?: return
  // Each button holds its own flag, and the dialog is composed only while it is true.
  var open by remember { mutableStateOf(false) }
  OutlinedButton(
    onClick = { open = true },
    modifier = Modifier.heightIn(min = 48.dp),
    enabled = enabled,
    shape = RoundedCornerShape(12.dp),
  ) {
    Text(appText("Personalizar skin", "Customize skin"))
  }
  if (open) {
    // Outside taps, back presses and the menu's Close button all clear the flag, which removes the
    // menu from composition.
    Dialog(
      onDismissRequest = { open = false },
    ) {
      WebSkinCustomizationMenu(
        skinId = skinId,
        enabled = enabled,
        onDismiss = { open = false },
      )
    }
  }
}

/**
 * Builds the dialog body from the manifest and the resolved config. While the manifest is null,
 * either because it is still loading or because the result was not Valid, only the header shows:
 * an empty name and the Close button.
 */
@Composable
private fun WebSkinCustomizationMenu(
  skinId: String,
  enabled: Boolean,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // Loads the manifest once per selected skin.
  val manifestState =
    produceState<WebSkinManifest?>(initialValue = null, skinId) {
      // Runs inside the produceState coroutine and always before the catalog load, so it happens
      // each time the menu opens for a skin.
      WebSkinSettingsStore.ensureLoaded(context)
      val result = WebSkinCatalog.load(context, skinId)
      // Any result other than Valid leaves the value null, so the body below never appears for
      // that skin.
      value = (result as? WebSkinManifestResult.Valid)?.manifest
    }
  val manifest = manifestState.value
  val overrides by WebSkinSettingsStore.overrides.collectAsState()
  // Keyed on the manifest and this skin's own override entry. Changes to other skins' overrides do
  // not re-resolve, but a changed entry for this skin does.
  val resolved =
    remember(manifest, overrides[skinId]) {
      manifest?.let { WebSkinResolvedConfig.resolve(it, overrides[skinId]) }
    }

  Column(
    modifier =
      Modifier
        .widthIn(max = 560.dp)
        .heightIn(max = 640.dp)
        .shadow(24.dp, MenuShape)
        .clip(MenuShape)
        .background(Color(0xFF151A21))
        .border(1.dp, Color(0xFF2A323D), MenuShape)
        .padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = manifest?.name.orEmpty(),
        modifier = Modifier.weight(1f),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
      )
      TextButton(onClick = onDismiss) { Text(appText("Fechar", "Close")) }
    }
    // The resolved config is null exactly when the manifest is; checking both lets the compiler
    // treat each as non-null inside the block.
    if (manifest != null && resolved != null) {
      // The dialog caps its own height; the body scrolls inside it.
      Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Rows follow the order of WebSkinColors.SLOTS. A slot missing from the resolved colors
        // gets an empty string, so no swatch is marked active.
        for (slotKey in WebSkinColors.SLOTS) {
          ColorSlotRow(
            label = colorLabel(slotKey),
            value = resolved.colors[slotKey].orEmpty(),
            palette = if (slotKey == "background") BACKGROUND_PALETTE else ACCENT_PALETTE,
            enabled = enabled,
          ) { hex -> WebSkinSettingsStore.setColor(skinId, slotKey, hex) }
        }
        for (spec in WebSkinSettingSpec.all) {
          // `remember(spec.key)` keeps the dropdown's expanded state distinct per setting,
          // so toggling one doesn't pop the others open.
          var expanded by remember(spec.key) { mutableStateOf(false) }
          // The shown value is whatever spec.read extracts from the resolved settings, passed
          // through optionLabel.
          ClusterSelector(
            label = settingLabel(spec.key),
            value = optionLabel(spec.read(resolved.settings)),
            expanded = expanded,
            enabled = enabled,
            onOpen = { expanded = true },
            onDismiss = { expanded = false },
          ) {
            for (option in spec.options) {
              // A pick writes the option to the store and closes only this dropdown. The label
              // updates once the new override re-resolves.
              DropdownMenuItem(
                text = { Text(optionLabel(option)) },
                onClick = {
                  WebSkinSettingsStore.setSetting(skinId, spec.key, option)
                  expanded = false
                },
              )
            }
          }
        }
      }
      // Passes only this skin's id to reset, so the other skins' overrides are left alone.
      TextButton(
        onClick = { WebSkinSettingsStore.reset(skinId) },
        enabled = enabled,
      ) { Text(appText("Restaurar padrões da skin", "Reset to skin defaults")) }
    }
  }
}

/**
 * Shows a label above a horizontally scrolling row of 34dp circles. The swatch equal to the
 * current value gets a 3dp white border; the others get a 1dp gray one.
 */
@Composable
private fun ColorSlotRow(
  label: String,
  value: String,
  palette: List<String>,
  enabled: Boolean,
  onSelect: (String) -> Unit,
) {
  // The active value is prepended to the swatch row when it doesn't already match a
  // swatch — the user sees their current selection highlighted.
  val activeHex = value.lowercase()
  // For example, the value "#ABCDEF" becomes "#abcdef". That is not in ACCENT_PALETTE, so the row
  // shows 11 swatches with it first; a value already in the palette leaves the row at 10.
  val options =
    if (activeHex.isNotEmpty() && activeHex !in palette) {
      listOf(activeHex) + palette
    } else {
      palette
    }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    Text(label, color = Color.White, fontSize = 15.sp)
    Row(
      modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      for (hex in options) {
        // This is a plain string comparison, so an equivalent spelling such as "#fff" does not
        // match "#ffffff". It is prepended and highlighted as a separate swatch.
        val isActive = hex == activeHex
        Box(
          modifier =
            Modifier
              .size(34.dp)
              .clip(CircleShape)
              .background(parseHex(hex))
              .border(
                width = if (isActive) 3.dp else 1.dp,
                color = if (isActive) Color.White else Color(0xFF3A424D),
                shape = CircleShape,
              )
              .clickable(enabled = enabled) { onSelect(hex) },
        )
      }
    }
  }
}

/**
 * If WebSkinColors.normalizeHexColor returns null, the swatch is drawn black. Otherwise the digits
 * are parsed as base 16 and ORed with 0xFF000000 to force full opacity. For example, "#36d6ff"
 * becomes Color(0xFF36D6FF).
 */
private fun parseHex(hex: String): Color {
  val normalized = WebSkinColors.normalizeHexColor(hex) ?: return Color.Black
  return Color(normalized.removePrefix("#").toLong(16) or 0xFF000000L)
}

/**
 * Localized color slot label; unknown slots show their raw key.
 */
@Composable
private fun colorLabel(key: String): String =
  when (key) {
    "primary" -> appText("Cor principal", "Main color")
    "rpm" -> appText("Cor do RPM", "RPM color")
    "background" -> appText("Fundo", "Background")
    "danger" -> appText("Cor de alerta", "Alert color")
    "secondary" -> appText("Cor secundária", "Secondary color")
    else -> key
  }

/**
 * Setting row label shown above the picker. Maps known manifest keys to localized labels;
 * unknown keys show as-is.
 */
@Composable
private fun settingLabel(key: String): String =
  when (key) {
    "speedMax" -> appText("Velocidade máxima", "Maximum speed")
    "speedUnit" -> appText("Unidade de velocidade", "Speed unit")
    "motion" -> appText("Movimento dos ponteiros", "Needle motion")
    "iconStyle" -> appText("Ícones", "Icons")
    "rpmScale" -> appText("Escala de RPM", "RPM scale")
    "powerUnit" -> appText("Unidade de potência", "Power unit")
    "temperatureUnit" -> appText("Unidade de temperatura", "Temperature unit")
    else -> key
  }

/**
 * Display text for a setting option. Non-string values show their raw content; known string
 * values get a localized label or unit symbol.
 */
@Composable
private fun optionLabel(option: JsonPrimitive): String {
  // Numbers and booleans show their raw text, so a speedMax of 260 reads "260". They never reach
  // the string mapping below, where for instance "c" would become "°C".
  if (!option.isString) return option.content
  // Unit symbols are the same in both languages, while words go through appText with Portuguese
  // and English text. Unknown strings are shown unchanged.
  return when (option.content) {
    "auto" -> appText("Automática (perfil do motor)", "Automatic (engine profile)")
    "mono" -> appText("Monocromáticos", "Monochrome")
    "color" -> appText("Coloridos", "Colored")
    "smooth" -> appText("Suave", "Smooth")
    "instant" -> appText("Instantâneo", "Instant")
    "kmh" -> "km/h"
    "mph" -> "mph"
    "c" -> "°C"
    "f" -> "°F"
    "kw" -> "kW"
    "cv" -> "cv"
    else -> option.content
  }
}
