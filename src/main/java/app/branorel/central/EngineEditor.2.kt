/*
 * Serializes two engine parameter sets for sending and draws a compact live readout of engine
 * state. The push helper reads each set's current state holders at call time and passes both JSON
 * strings to the caller's send callback in one call, the primary set first and the B set second.
 * LiveHud lays out a row of LiveStat cells. Each cell evaluates its value lambda when composed and
 * formats the result as text.
 */
package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.branorel.central.audio.EngineParams

private val Cyan = Color(0xFF80DEEA)

private fun readParams(p: androidx.compose.runtime.MutableState<EngineParams>) = p.value
private fun readFlag(f: androidx.compose.runtime.MutableState<Boolean>) = f.value
private fun writeFlag(f: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { f.value = v }
private fun readInt(i: androidx.compose.runtime.MutableIntState) = i.intValue
private fun readIntInternal(i: androidx.compose.runtime.MutableIntState) = i.intValue
private fun readFloat(f: androidx.compose.runtime.MutableFloatState) = f.floatValue

// Sends both engine parameter sets as JSON; each carries its (int, float) pair only while its flag is on.
private fun push(
    send: (String, String) -> Unit,
    params: androidx.compose.runtime.MutableState<EngineParams>,
    sweepOn: androidx.compose.runtime.MutableState<Boolean>,
    sweepIdx: androidx.compose.runtime.MutableIntState,
    sweepThr: androidx.compose.runtime.MutableFloatState,
    paramsB: androidx.compose.runtime.MutableState<EngineParams>,
    sweepOnB: androidx.compose.runtime.MutableState<Boolean>,
    sweepIdxB: androidx.compose.runtime.MutableIntState,
    sweepThrB: androidx.compose.runtime.MutableFloatState
) {
    // Each set's toJson receives a (index, threshold) pair only while its own flag is on, and null
    // otherwise, so the two sets are handled independently. If only sweepOnB is true, just the
    // second string carries the pair.
    send(readParams(params).toJson(if (readFlag(sweepOn)) readInt(sweepIdx) to readFloat(sweepThr) else null),
        readParams(paramsB).toJson(if (readFlag(sweepOnB)) readInt(sweepIdxB) to readFloat(sweepThrB) else null))
}

@Composable
private fun LiveHud(live: EngineLive) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF11161F)).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top
    ) {
        LiveStat("RPM", live.rpm, "", 0)
        // The first argument is the label for one language and the second for the other, as
        // appText chooses.
        LiveStat(appText("VEL.", "SPEED"),
            live.speedKmh, "km/h", 0)
        // Throttle is scaled by 100 for display, so a value of 0.42 shows as "42 %".
        LiveStat(appText("ACEL.", "THROTTLE"),
            { live.throttle() * 100f }, "%", 0)
    }
}

@Composable
private fun LiveStat(label: String, value: () -> Float, unit: String, decimals: Int) {
    val v = value()
    // Zero or negative decimals give a whole number, so 2999.6 shows as "3000". A value of 2
    // builds the pattern "%.2f". String.format uses the default locale, so the decimal separator
    // follows the device locale.
    val txt = if (decimals <= 0) String.format("%.0f", v) else String.format("%." + decimals + "f", v)
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, color = Color(0xFF9AA4B2), fontSize = 11.sp)
        // A unit is appended after a space only when it is non-empty, so RPM shows a bare number.
        Text(
            if (unit.isNotEmpty()) "$txt $unit" else txt,
            color = Cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
    }
}
