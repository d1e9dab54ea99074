/*
 * Fills the aux battery card with a badge derived from the voltage and a large voltage value; when
 * formatting yields a dash, the caller's missing text is shown, and the value counts as live only
 * when a reading exists.
 */
package app.branorel.central

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily

// Card content: low-voltage aux battery
// ───────────────────────────────────────────────────────────────────────────
@Composable
fun AuxBatteryContent(snapshot: MyCarSnapshot, fontFamily: FontFamily, missing: String) {
    CardHead(stringResource(R.string.my_car_aux_battery), auxBadge(snapshot.auxVolts), fontFamily)
    val v = formatMyCarVolts(snapshot.auxVolts, 1)
    BigValue(
        value = if (v == "—") missing else v, unit = "V",
        label = stringResource(R.string.my_car_aux_battery), family = fontFamily,
        highlight = snapshot.auxVolts != null
    )
}
