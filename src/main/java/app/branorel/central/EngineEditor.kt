/*
 * Full-screen editor holding two independent engine tunings, Base and Sport, and sending both back
 * on every edit. Each tuning has its own parameter object, a separate gear count and top speed,
 * and a flag that is set once either of those two is edited. Any change updates local state and
 * then calls push, which rebuilds both payload strings and passes the pair to onApply. The caller
 * therefore always receives the complete Base and Sport settings together.
 */
@file:JvmName("EngineEditorKt")

package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.branorel.central.audio.EngineParams
import kotlin.math.roundToInt

/**
 * Shared by the marker and the readout so both show the live value in the same colour.
 */
private val LiveColor = Color(0xFF80DEEA)

/** Afinamento do motor: aba Base (Normal/Eco) e aba SPORT. */
@Composable
fun EngineEditor(
    initialBase: EngineParams,
    initialSport: EngineParams,
    live: EngineLive,
    onApply: (String, String) -> Unit,    // (payload do motor Base, payload do Sport)
    onReset: () -> Unit,
    onClose: () -> Unit,
) {
    // Keying remember on the initial params rebuilds all four Base states when the caller passes a
    // different object, which also clears the edited flag. The Sport group below works the same
    // way with initialSport.
    var pBase by remember(initialBase) { mutableStateOf(initialBase) }
    var gcBase by remember(initialBase) { mutableIntStateOf(initialBase.gearCount) }
    var tsBase by remember(initialBase) { mutableFloatStateOf(initialBase.topSpeedKmh) }
    // Stays false until the gear count or top speed is changed on this tab. It is handed to
    // payload as ge.
    var geBase by remember(initialBase) { mutableStateOf(false) }
    var pSport by remember(initialSport) { mutableStateOf(initialSport) }
    var gcSport by remember(initialSport) { mutableIntStateOf(initialSport.gearCount) }
    var tsSport by remember(initialSport) { mutableFloatStateOf(initialSport.topSpeedKmh) }
    var geSport by remember(initialSport) { mutableStateOf(false) }
    // Not keyed, so the selected tab survives a reset or new initial params.
    var tab by remember { mutableIntStateOf(0) }   // 0 = Base, 1 = Sport

    // The gear count and top speed come from the separate states, not from pBase. Callers assign
    // state before calling push, so the new value is included. For example, after
    // onGearCountChange(6) on Base, the Base payload has gear count 6 and the Sport payload is
    // resent unchanged.
    fun push() = onApply(
        payload(pBase, gcBase, tsBase, ge = geBase),
        payload(pSport, gcSport, tsSport, ge = geSport),
    )

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0B0E14)) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(appText("Ajuste do motor", "Engine tuning"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the flags are cleared here. The other fields change back only if
                    // onReset leads the caller to supply new initial params, which retrigger the
                    // keyed remember blocks.
                    OutlinedButton(onClick = { geBase = false; geSport = false; onReset() }) { Text(appText("Padrão", "Default")) }
                    Button(onClick = onClose) { Text("OK") }
                }
            }
            Text(
                appText(
                    "Mudanças valem imediatamente no som e no painel. O carro usa a aba SPORT quando o modo de direção é SPORT; senão usa Normal/Eco.",
                    "Changes apply immediately to sound and the dashboard. The vehicle uses SPORT settings in SPORT drive mode; otherwise it uses Normal/Eco.",
                ),
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), color = Color(0xFF9AA4B2), fontSize = 12.sp,
            )
            LiveHud(live)
            TabRow(selectedTabIndex = tab, containerColor = Color(0xFF141922)) {
                Tab(selected = tab == 0, onClick = { tab = 0 }) { Text("Base (Normal/Eco)", modifier = Modifier.padding(12.dp)) }
                Tab(selected = tab == 1, onClick = { tab = 1 }) { Text("SPORT", modifier = Modifier.padding(12.dp)) }
            }
            // weight(1f) gives the scrolling list the height left under the fixed header, HUD and
            // tabs.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only the selected tab's list is composed. Edits always route to that tab's own
                // state and flag.
                if (tab == 0) {
                    ParamList(pBase, gcBase, tsBase, live,
                        onParamsChange = { pBase = it; push() },
                        onGearCountChange = { gcBase = it; geBase = true; push() },
                        onTopSpeedChange = { tsBase = it; geBase = true; push() })
                } else {
                    ParamList(pSport, gcSport, tsSport, live,
                        onParamsChange = { pSport = it; push() },
                        onGearCountChange = { gcSport = it; geSport = true; push() },
                        onTopSpeedChange = { tsSport = it; geSport = true; push() })
                }
                // Extra space at the end keeps the last controls from sitting against the bottom
                // edge when scrolled.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}


/** Leituras ao vivo do motor para o editor (RPM, km/h, acelerador 0..1), lidas ao compor. */
class EngineLive(
    val rpm: () -> Float,
    val speedKmh: () -> Float,
    val throttle: () -> Float,
)

/**
 * One tab's JSON for the engine. Once the gear count or top speed was edited (ge), the gears
 * object carries them in place of the gear ratios, as toJson writes it.
 */
private fun payload(params: EngineParams, gearCount: Int, topSpeedKmh: Float, ge: Boolean): String =
    params.toJson(if (ge) gearCount to topSpeedKmh else null)

/*
 * Serializes two engine parameter sets for sending and draws a compact live readout of engine
 * state. The push helper reads each set's current state holders at call time and passes both JSON
 * strings to the caller's send callback in one call, the primary set first and the B set second.
 * LiveHud lays out a row of LiveStat cells. Each cell evaluates its value lambda when composed and
 * formats the result as text.
 */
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

/*
 * Renders the engine tuning editor as one stateless Compose list. Every control reads its current
 * value from the EngineParams passed in. On change, it hands a modified copy back through
 * onParamsChange, so the caller owns the state and must recompose with the new object before the
 * control shows the new value. Gear count and top speed are not read from or written to
 * EngineParams here: they come in as separate arguments and go out through their own callbacks.
 * Controls are grouped under section titles, and selected sliders are paired with a reading from
 * EngineLive.
 */
// ParamList lays out the engine parameter sliders and switches for idle, redline, pedal, gears, kickdown, coast,
// rev and dynamic shifting.

@Composable
private fun ParamList(
    params: EngineParams,
    gearCount: Int,
    topSpeedKmh: Float,
    live: EngineLive,
    onParamsChange: (EngineParams) -> Unit,
    onGearCountChange: (Int) -> Unit,
    onTopSpeedChange: (Float) -> Unit,
) {
    // Every params callback below builds the new value with copy(field = it). All other fields
    // keep the values from the params object this composition received.
    SectionTitle(appText("Motor", "Engine"))
    // Idle runs from 400 to 1500 rpm in 50 rpm steps, which gives 23 positions, and decimals = 0
    // keeps the display in whole rpm. The live RPM and its label are passed along so the current
    // engine speed can be shown next to the setting.
    ParamSlider(
        appText("Marcha lenta (idle)", "Idle speed"), params.idleRpm, 400f, 1500f, step = 50f, unit = "rpm", decimals = 0,
        description = appText("Giro com o carro parado sem acelerar. Maior = ronco de base mais alto.", "Engine speed while stationary without acceleration. Higher means a louder base note."),
        liveValue = live.rpm, liveLabel = appText("RPM atual", "Current RPM"),
    ) { onParamsChange(params.copy(idleRpm = it)) }
    // Redline spans 3000 to 12000 rpm in 100 rpm steps, which gives 91 positions. Its current
    // value is also the upper bound of the stationary free-rev ceiling slider in the free-rev
    // section.
    ParamSlider(
        appText("Redline (corte)", "Redline (cutoff)"), params.redlineRpm, 3000f, 12000f, step = 100f, unit = "rpm", decimals = 0,
        description = appText("Giro m\u00e1ximo. Maior = motor \"esticado\", agudo; menor = corta cedo, mais grave.", "Maximum engine speed. Higher means a stretched, sharper engine note; lower cuts earlier and sounds deeper."),
        liveValue = live.rpm, liveLabel = appText("RPM atual", "Current RPM"),
    ) { onParamsChange(params.copy(redlineRpm = it)) }
    // Rev gain is expressed in rpm up to 8000 and gets no live reading, unlike the idle and
    // redline sliders above it.
    ParamSlider(
        appText("Ganho de rev (pedal)", "Rev gain (pedal)"), params.revGain, 0f, 8000f, step = 100f, unit = "rpm", decimals = 0,
        description = appText("Quanto o acelerador levanta o giro em baixa/parado. Maior = sobe giro mais f\u00e1cil.", "How much the accelerator raises RPM at low speed or while stopped. Higher raises RPM more easily."),
    ) { onParamsChange(params.copy(revGain = it)) }
    // Two decimals are needed because the step is 0.05. For example, 0.35 would round to 0.4 with
    // one decimal and hide the difference between neighbouring positions.
    ParamSlider(
        appText("Curva do pedal", "Pedal curve"), params.revCurve, 0.3f, 2.0f, step = 0.05f, unit = "", decimals = 2,
        description = appText("Resposta do acelerador ao giro. <1 = pedal parcial j\u00e1 d\u00e1 punch; >1 = mais linear/suave.", "Accelerator response to RPM. <1 gives punch with partial pedal; >1 is more linear and smooth."),
    ) { onParamsChange(params.copy(revCurve = it)) }
    // Responsiveness is a rate in 1/s. One decimal is enough because the step is 0.5, so values
    // like 7.5 display exactly.
    ParamSlider(
        appText("Responsividade", "Responsiveness"), params.responsiveness, 1.0f, 15.0f, step = 0.5f, unit = "1/s", decimals = 1,
        description = appText("Rapidez com que o giro persegue o alvo. Maior = mais nervoso; menor = mais pregui\u00e7oso.", "How quickly RPM follows its target. Higher feels more reactive; lower feels lazier."),
    ) { onParamsChange(params.copy(responsiveness = it)) }

    // Gears mixes values owned outside EngineParams (gear count and top speed) with shift,
    // kickdown and coast thresholds that are stored in it.
    SectionTitle(appText("Marchas", "Gears"))
    // The slider works in Float, so the integer count goes in with toFloat() and comes back with
    // roundToInt(). A slider value of 5.9999 becomes 6, so the callback always receives a whole
    // number of gears within 1 to 10.
    ParamSlider(
        "N\u00famero de marchas", gearCount.toFloat(), 1f, 10f, step = 1f, unit = "", decimals = 0,
        description = "Quantas marchas o c\u00e2mbio virtual tem. Mais marchas = trocas mais frequentes.",
    ) { onGearCountChange(it.roundToInt()) }
    // Top speed is forwarded unchanged as a Float in 60 to 400 km/h, next to the live vehicle
    // speed.
    ParamSlider(
        "Velocidade m\u00e1xima", topSpeedKmh, 60f, 400f, step = 5f, unit = "km/h", decimals = 0,
        description = "Velocidade em que a \u00faltima marcha bate o redline. Maior = marchas mais \"longas\".",
        liveValue = live.speedKmh, liveLabel = "vel. atual",
    ) { onTopSpeedChange(it) }
    // Upshift and downshift points are separate fields with their own ranges: 1500 to 11000 rpm
    // for upshift, 800 to 6000 rpm for downshift. Both move in 100 rpm steps, and both display
    // live RPM.
    ParamSlider(
        "Ponto de subida", params.upshiftRpm, 1500f, 11000f, step = 100f, unit = "rpm", decimals = 0,
        description = "Giro em que troca para cima. Maior = segura a marcha e gira mais antes de subir.",
        liveValue = live.rpm, liveLabel = "RPM atual",
    ) { onParamsChange(params.copy(upshiftRpm = it)) }
    ParamSlider(
        "Ponto de redu\u00e7\u00e3o", params.downshiftRpm, 800f, 6000f, step = 100f, unit = "rpm", decimals = 0,
        description = "Giro em que reduz ao desacelerar. Maior = reduz mais cedo, mantendo giro alto.",
        liveValue = live.rpm, liveLabel = "RPM atual",
    ) { onParamsChange(params.copy(downshiftRpm = it)) }
    // Shift time covers 0 to 1 s in 0.05 s steps, so zero can be selected here.
    ParamSlider(
        "Tempo de troca", params.shiftTimeS, 0f, 1f, step = 0.05f, unit = "s", decimals = 2,
        description = "Dura\u00e7\u00e3o total do envelope de troca.",
    ) { onParamsChange(params.copy(shiftTimeS = it)) }
    // Torque cut is a unitless fraction from 0 to 1 of the load, shown with two decimals to match
    // the 0.05 step.
    ParamSlider(
        "Corte de torque", params.shiftTorqueCut, 0f, 1f, step = 0.05f, unit = "", decimals = 2,
        description = "Fra\u00e7\u00e3o da carga removida no miolo da troca.",
    ) { onParamsChange(params.copy(shiftTorqueCut = it)) }
    // Unlike shift time, cut attack and torque recovery start at 0.001 s. That lower bound means
    // neither can be set to exactly zero from these controls.
    ParamSlider(
        "Ataque do corte", params.shiftCutAttackS, 0.001f, 0.5f, step = 0.01f, unit = "s", decimals = 2,
        description = "Tempo para retirar o torque no in\u00edcio da troca.",
    ) { onParamsChange(params.copy(shiftCutAttackS = it)) }
    ParamSlider(
        "Retorno do torque", params.shiftTorqueRecoveryS, 0.001f, 0.8f, step = 0.01f, unit = "s", decimals = 2,
        description = "Tempo de reaplica\u00e7\u00e3o do torque no fim da troca.",
    ) { onParamsChange(params.copy(shiftTorqueRecoveryS = it)) }
    // RPM drop time is bounded from 0.01 to 0.8 s, so it also never reaches zero through this
    // slider.
    ParamSlider(
        "Queda de RPM na troca", params.shiftRpmDropS, 0.01f, 0.8f, step = 0.01f, unit = "s", decimals = 2,
        description = "Rapidez pr\u00f3pria com que o giro busca a rela\u00e7\u00e3o seguinte.",
    ) { onParamsChange(params.copy(shiftRpmDropS = it)) }
    // Flare is an rpm excess from 0 to 1500 in 50 rpm steps. The help text defines zero as a dry
    // shift with no flare.
    ParamSlider(
        "Flare de RPM", params.shiftFlareRpm, 0f, 1500f, step = 50f, unit = "rpm", decimals = 0,
        description = "Excedente de giro durante o desacoplamento. Zero = troca seca.",
    ) { onParamsChange(params.copy(shiftFlareRpm = it)) }
    ParamSlider(
        "Impacto do engate", params.shiftImpactLoad, 0f, 1f, step = 0.05f, unit = "", decimals = 2,
        description = "Pulso transit\u00f3rio de carga/timbre no reacoplamento.",
    ) { onParamsChange(params.copy(shiftImpactLoad = it)) }
    // This kickdown threshold, like the intent threshold below it, is a pedal fraction from 0.5 to
    // 1 with the live throttle beside it. A lower value lets kickdown trigger at less pedal.
    ParamSlider(
        "Kickdown (acelerador)", params.kickdownThrottle, 0.5f, 1f, step = 0.01f, unit = "", decimals = 2,
        description = "Acelerador acima disso for\u00e7a uma reduzida. Menor = kickdown dispara mais f\u00e1cil.",
        liveValue = live.throttle, liveLabel = "acel. atual",
    ) { onParamsChange(params.copy(kickdownThrottle = it)) }
    ParamSlider(
        "Kickdown por pisada", params.kickdownIntentThrottle, 0.5f, 1f, step = 0.01f, unit = "", decimals = 2,
        description = "Pedal m\u00ednimo para reconhecer uma pisada r\u00e1pida como kickdown.",
        liveValue = live.throttle, liveLabel = "acel. atual",
    ) { onParamsChange(params.copy(kickdownIntentThrottle = it)) }
    // Intent rate uses the unit ×/s, meaning pedal fraction per second, up to 10. The 0.25 step
    // needs two decimals to show values such as 2.25.
    ParamSlider(
        "Velocidade da pisada", params.kickdownIntentRate, 0f, 10f, step = 0.25f, unit = "\u00d7/s", decimals = 2,
        description = "Taxa m\u00ednima de subida do pedal para o kickdown por inten\u00e7\u00e3o.",
    ) { onParamsChange(params.copy(kickdownIntentRate = it)) }
    // Release is limited to 0.2 to 0.85 of pedal, with the live throttle shown for comparison.
    ParamSlider(
        "Sa\u00edda do kickdown", params.kickdownReleaseThrottle, 0.2f, 0.85f, step = 0.01f, unit = "", decimals = 2,
        description = "Ao aliviar abaixo deste pedal, encerra o kickdown e prepara o retorno \u00e0s marchas longas.",
        liveValue = live.throttle, liveLabel = "acel. atual",
    ) { onParamsChange(params.copy(kickdownReleaseThrottle = it)) }
    // Post-kickdown wait covers 0 to 2 s in 0.05 s steps.
    ParamSlider(
        "Espera p\u00f3s-kickdown", params.kickdownRecoveryDelayS, 0f, 2f, step = 0.05f, unit = "s", decimals = 2,
        description = "Tempo ap\u00f3s aliviar antes de voltar a subir marchas. Maior = segura o giro por mais tempo.",
    ) { onParamsChange(params.copy(kickdownRecoveryDelayS = it)) }
    // This uses the same Float-to-Int round trip as the gear count. The slider covers 0 to 6, and
    // a value of 2.6 would be stored as 3 upshifts.
    ParamSlider(
        "M\u00e1x. subidas na recupera\u00e7\u00e3o", params.kickdownRecoveryMaxUpshifts.toFloat(), 0f, 6f, step = 1f, unit = "", decimals = 0,
        description = "Quantidade de marchas que a recupera\u00e7\u00e3o pode for\u00e7ar antes de voltar ao mapa normal.",
    ) { onParamsChange(params.copy(kickdownRecoveryMaxUpshifts = it.roundToInt())) }
    // Intent memory is a decay time from 0.05 to 3 s, so it can never be set to zero here.
    ParamSlider(
        "Mem\u00f3ria da inten\u00e7\u00e3o", params.driverIntentReleaseS, 0.05f, 3f, step = 0.05f, unit = "s", decimals = 2,
        description = "Tempo de queda da inten\u00e7\u00e3o agressiva depois de aliviar. Evita mudan\u00e7a instant\u00e2nea do mapa.",
    ) { onParamsChange(params.copy(driverIntentReleaseS = it)) }
    // Both minimum-pedal controls (this one and the recovery pedal below) are capped at 0.3 of
    // pedal, in 0.01 steps, with live throttle alongside.
    ParamSlider(
        "Pedal m\u00ednimo para subir", params.upshiftMinThrottle, 0f, 0.3f, step = 0.01f, unit = "", decimals = 2,
        description = "Abaixo deste pedal, mant\u00e9m a marcha e deixa o RPM acompanhar a velocidade.",
        liveValue = live.throttle, liveLabel = "acel. atual",
    ) { onParamsChange(params.copy(upshiftMinThrottle = it)) }
    ParamSlider(
        "Pedal da recupera\u00e7\u00e3o", params.recoveryMinThrottle, 0f, 0.3f, step = 0.01f, unit = "", decimals = 2,
        description = "Pedal m\u00ednimo sustentado para avan\u00e7ar o dwell p\u00f3s-kickdown.",
        liveValue = live.throttle, liveLabel = "acel. atual",
    ) { onParamsChange(params.copy(recoveryMinThrottle = it)) }
    // The switch writes its Boolean straight into coastUpshiftEnabled. The delay slider after it
    // is always composed and editable, whether or not the switch is on.
    ParamSwitch(
        "Subir em coast", params.coastUpshiftEnabled,
        description = "Permite subir uma marcha depois de muito tempo com o acelerador solto.",
    ) { onParamsChange(params.copy(coastUpshiftEnabled = it)) }
    ParamSlider(
        "Espera em coast", params.coastUpshiftDelayS, 0f, 10f, step = 0.25f, unit = "s", decimals = 2,
        description = "Tempo com pedal solto antes de cada subida quando 'Subir em coast' est\u00e1 ligado.",
    ) { onParamsChange(params.copy(coastUpshiftDelayS = it)) }
    // The coast downshift switch and its delay and rpm sliders follow the same pattern as coast
    // upshift. The controls are composed unconditionally and each writes only its own field.
    ParamSwitch(
        "Reduzir em coast", params.coastDownshiftEnabled,
        description = "Permite reduzir perto de baixa rota\u00e7\u00e3o com acelerador solto, sem exigir freio.",
    ) { onParamsChange(params.copy(coastDownshiftEnabled = it)) }
    ParamSlider(
        "Espera para reduzir em coast", params.coastDownshiftDelayS, 0f, 10f, step = 0.25f, unit = "s", decimals = 2,
        description = "Tempo cont\u00ednuo com pedal solto antes de cada redu\u00e7\u00e3o.",
    ) { onParamsChange(params.copy(coastDownshiftDelayS = it)) }
    // The coast downshift rpm ranges from 600 to 4000 in 50 rpm steps, shown against live RPM.
    ParamSlider(
        "RPM para reduzir em coast", params.coastDownshiftRpm, 600f, 4000f, step = 50f, unit = "rpm", decimals = 0,
        description = "RPM mec\u00e2nico abaixo do qual a redu\u00e7\u00e3o em coast pode acontecer.",
        liveValue = live.rpm, liveLabel = "RPM atual",
    ) { onParamsChange(params.copy(coastDownshiftRpm = it)) }
    // Kickdown margin covers 0 to 1500 rpm in 50 rpm steps below redline.
    ParamSlider(
        "Margem do kickdown", params.kickdownRedlineMarginRpm, 0f, 1500f, step = 50f, unit = "rpm", decimals = 0,
        description = "Folga m\u00ednima abaixo do redline prevista para aceitar uma marcha inferior.",
    ) { onParamsChange(params.copy(kickdownRedlineMarginRpm = it)) }
    // The protection margin uses finer 25 rpm steps over 0 to 1000 rpm, which gives 41 positions.
    ParamSlider(
        "Margem de prote\u00e7\u00e3o", params.forcedUpshiftMarginRpm, 0f, 1000f, step = 25f, unit = "rpm", decimals = 0,
        description = "Dist\u00e2ncia do redline em que a TCU for\u00e7a a subida para proteger o giro.",
    ) { onParamsChange(params.copy(forcedUpshiftMarginRpm = it)) }
    // The demand and brake thresholds are both fractions from 0 to 1 in 0.01 steps. Only the
    // demand slider is paired with live throttle.
    ParamSlider(
        "Demanda para reduzir", params.downshiftDemandThrottle, 0f, 1f, step = 0.01f, unit = "", decimals = 2,
        description = "Pedal m\u00ednimo para permitir redu\u00e7\u00e3o progressiva por necessidade de for\u00e7a.",
        liveValue = live.throttle, liveLabel = "acel. atual",
    ) { onParamsChange(params.copy(downshiftDemandThrottle = it)) }
    ParamSlider(
        "Freio para reduzir", params.downshiftBrakeThreshold, 0f, 1f, step = 0.01f, unit = "", decimals = 2,
        description = "Press\u00e3o m\u00ednima de freio para permitir redu\u00e7\u00e3o progressiva.",
    ) { onParamsChange(params.copy(downshiftBrakeThreshold = it)) }
    // The regen threshold is entered as a positive magnitude in whole kW from 0 to 100. The help
    // text applies it to negative power.
    ParamSlider(
        "Regenera\u00e7\u00e3o para reduzir", params.downshiftRegenThresholdKw, 0f, 100f, step = 1f, unit = "kW", decimals = 0,
        description = "M\u00f3dulo m\u00ednimo de pot\u00eancia negativa que caracteriza frenagem regenerativa.",
    ) { onParamsChange(params.copy(downshiftRegenThresholdKw = it)) }
    // The power fraction is a unitless multiplier from 0 to 1 of a reference power, labelled with
    // ×.
    ParamSlider(
        "Pot\u00eancia para reduzir", params.downshiftPowerFraction, 0f, 1f, step = 0.01f, unit = "\u00d7", decimals = 2,
        description = "Fra\u00e7\u00e3o da pot\u00eancia de refer\u00eancia que caracteriza demanda real para redu\u00e7\u00e3o.",
    ) { onParamsChange(params.copy(downshiftPowerFraction = it)) }

    // The rev-match section pairs one on/off switch with three sliders for intensity, decay and
    // rise. The sliders stay editable even when the switch is off.
    SectionTitle("Reduzida / \"grito\" (rev-match)")
    ParamSwitch(
        "Rev-match (blip)", params.revMatch,
        description = "Liga o \"grito\" na reduzida (d\u00e1 um estouro de giro). Desligado = giro s\u00f3 casa a marcha.",
    ) { onParamsChange(params.copy(revMatch = it)) }
    // Intensity runs from 0 to 1 in 0.02 steps, so positions such as 0.34 need two decimals.
    ParamSlider(
        "Intensidade do grito", params.revMatchBoost, 0f, 1f, step = 0.02f, unit = "", decimals = 2,
        description = "Quanto o giro estoura acima do casamento, em dire\u00e7\u00e3o ao redline. Maior = grito mais forte.",
    ) { onParamsChange(params.copy(revMatchBoost = it)) }
    ParamSlider(
        "Decaimento do grito", params.blipDecayS, 0.05f, 1.5f, step = 0.05f, unit = "s", decimals = 2,
        description = "Por quanto tempo o giro fica alto ap\u00f3s o grito. Maior = grito sustentado por mais tempo.",
    ) { onParamsChange(params.copy(blipDecayS = it)) }
    // Zero has a special meaning here according to the help text: the rise then follows the
    // responsiveness setting instead of its own time.
    ParamSlider(
        "Subida do grito", params.blipUpS, 0f, 0.6f, step = 0.02f, unit = "s", decimals = 2,
        description = "Rapidez do salto de giro no grito. 0 = segue a responsividade; maior = subida mais suave.",
    ) { onParamsChange(params.copy(blipUpS = it)) }

    // These sliders shape free revving at low speed, before RPM is tied to wheel speed.
    SectionTitle("Giro livre (baixa velocidade)")
    ParamSlider(
        "Ataque (subida)", params.revAttackS, 0.02f, 0.6f, step = 0.02f, unit = "s", decimals = 2,
        description = "Rapidez do giro ao pisar parado/baixa. Menor = arranque de giro mais \"seco\" (punch).",
    ) { onParamsChange(params.copy(revAttackS = it)) }
    ParamSlider(
        "Release (descida)", params.revReleaseS, 0.05f, 1.5f, step = 0.05f, unit = "s", decimals = 2,
        description = "Rapidez do giro ao soltar o pedal em baixa. Maior = giro desce devagar (in\u00e9rcia/hang).",
    ) { onParamsChange(params.copy(revReleaseS = it)) }
    // The boost cut-off speed runs from 5 to 80 km/h in 5 km/h steps, shown against the live
    // speed.
    ParamSlider(
        "Fim do refor\u00e7o", params.revLowSpeedKmh, 5f, 80f, step = 5f, unit = "km/h", decimals = 0,
        description = "Acima dessa velocidade o refor\u00e7o de giro de baixa some. Menor = acaba mais cedo.",
        liveValue = live.speedKmh, liveLabel = "vel. atual",
    ) { onParamsChange(params.copy(revLowSpeedKmh = it)) }
    // The stationary boost is a multiplier from 0 to 2 on rev gain.
    ParamSlider(
        "Refor\u00e7o parado", params.revLowSpeedBoost, 0f, 2f, step = 0.05f, unit = "\u00d7", decimals = 2,
        description = "Multiplicador do ganho de rev com o carro parado. Menor = menos giro em baixa.",
    ) { onParamsChange(params.copy(revLowSpeedBoost = it)) }
    // The upper bound is read from params.redlineRpm on every composition. With a redline of 7000,
    // this slider spans 0 to 7000 in 100 rpm steps. After the redline slider changes and the new
    // params come back, the range follows. Zero is the disabled setting.
    ParamSlider(
        "Teto do giro parado", params.stationaryRevMaxRpm, 0f, params.redlineRpm, step = 100f, unit = "rpm", decimals = 0,
        description = "Teto do giro livre com o carro parado. 0 = desativado; o m\u00e1ximo \u00e9 o corta-giro.",
    ) { onParamsChange(params.copy(stationaryRevMaxRpm = it)) }
    // The activation speed uses half km/h steps from 0 to 10, so one decimal is shown.
    ParamSlider(
        "Atua\u00e7\u00e3o do giro parado", params.stationaryRevSpeedKmh, 0f, 10f, step = 0.5f, unit = "km/h", decimals = 1,
        description = "At\u00e9 esta velocidade o giro livre parado atua; depois o RPM segue a roda.",
    ) { onParamsChange(params.copy(stationaryRevSpeedKmh = it)) }
    // The cruise floor is a fraction from 0 to 1 of rev gain that remains at cruising speed.
    ParamSlider(
        "Piso em estrada", params.revCruiseFrac, 0f, 1f, step = 0.05f, unit = "", decimals = 2,
        description = "Fra\u00e7\u00e3o do ganho de rev que sobra em velocidade de cruzeiro. Maior = pedal ainda \"enche\" o giro.",
    ) { onParamsChange(params.copy(revCruiseFrac = it)) }

    SectionTitle("Troca din\u00e2mica (por comportamento)")
    // The explanatory note is drawn as plain Text at 12 sp. It is not a control and writes nothing
    // back.
    Text(
        localizedEngineText("O RPM de subida vira o CENTRO: p\u00e9 fundo acelerando estica a troca; aliviado/est\u00e1vel antecipa (econ\u00f4mico)."),
        color = Color(0xFF9AA4B2), fontSize = 12.sp,
    )
    // When this switch is off, the help text says the fixed upshift point is used. The sliders
    // below remain visible either way.
    ParamSwitch(
        "Troca din\u00e2mica", params.dynShift,
        description = "Liga o ajuste din\u00e2mico do ponto de troca. Desligado = usa o RPM de subida fixo.",
    ) { onParamsChange(params.copy(dynShift = it)) }
    // Stretch adds up to this many rpm above the upshift point. Using the help text's example, an
    // upshift point of 4000 rpm with a stretch of 4000 rpm can move a hard-acceleration shift to
    // 8000 rpm.
    ParamSlider(
        "Esticar (agressivo)", params.dynUpStretchRpm, 0f, 6000f, step = 50f, unit = "rpm", decimals = 0,
        description = "M\u00e1x. de giro somado acima do RPM de subida ao pisar fundo acelerando. Maior = estica mais (ex.: 4000\u21928000).",
        liveValue = live.rpm, liveLabel = "RPM atual",
    ) { onParamsChange(params.copy(dynUpStretchRpm = it)) }
    // Early is the mirror of stretch: it subtracts up to 6000 rpm below the upshift point, in the
    // same 50 rpm steps, during relaxed driving.
    ParamSlider(
        "Antecipar (aliviado)", params.dynUpEarlyRpm, 0f, 6000f, step = 50f, unit = "rpm", decimals = 0,
        description = "M\u00e1x. de giro subtra\u00eddo abaixo do RPM de subida em condu\u00e7\u00e3o aliviada. Maior = sobe mais cedo (econ\u00f4mico).",
    ) { onParamsChange(params.copy(dynUpEarlyRpm = it)) }
    // Relax dwell covers 0 to 8 s in 0.1 s steps. One decimal shows each position exactly.
    ParamSlider(
        "Al\u00edvio por perman\u00eancia", params.dynRelaxDwellS, 0f, 8f, step = 0.1f, unit = "s", decimals = 1,
        description = "Tempo aliviado/est\u00e1vel at\u00e9 subir de marcha, como c\u00e2mbio autom\u00e1tico. Menor = alivia mais r\u00e1pido.",
    ) { onParamsChange(params.copy(dynRelaxDwellS = it)) }
    // The post-shift floor ranges from 600 to 4000 rpm with live RPM beside it. It is the minimum
    // engine speed kept in the higher gear when relaxed shifting moves the upshift earlier.
    ParamSlider(
        "Piso p\u00f3s-troca", params.dynMinUpRpm, 600f, 4000f, step = 50f, unit = "rpm", decimals = 0,
        description = "Giro m\u00ednimo na marcha de cima no al\u00edvio (anti-lugging). Maior = n\u00e3o deixa o motor \"engasgar\".",
        liveValue = live.rpm, liveLabel = "RPM atual",
    ) { onParamsChange(params.copy(dynMinUpRpm = it)) }
    // The reference acceleration in m/s² ranges from 0.5 to 6. It is the acceleration at which the
    // aggressive stretch saturates, so a smaller value reaches full stretch sooner.
    ParamSlider(
        "Ref. de acelera\u00e7\u00e3o", params.dynAccelRef, 0.5f, 6f, step = 0.1f, unit = "m/s\u00b2", decimals = 1,
        description = "Acelera\u00e7\u00e3o que satura o \"agressivo\". Menor = qualquer arrancada j\u00e1 estica a troca.",
    ) { onParamsChange(params.copy(dynAccelRef = it)) }
}

/*
 * Renders the rows of an engine-sound parameter editor in Compose: a section heading, and a slider
 * card that shows the current value with its unit, a help line, and an optional live marker and
 * readout. Titles, help text and live labels all pass through localizedEngineText before display.
 * The slider snaps each drag to the step grid and reports only snapped, in-range values through
 * onChange, so the caller holds the value and must pass it back for the slider to move.
 */
@Composable
private fun SectionTitle(title: String) {
    Spacer(Modifier.height(10.dp))
    Text(
        text = localizedEngineText(title),
        color = Color(0xFF4FC3F7),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun ParamSlider(
    title: String,
    value: Float,
    min: Float,
    max: Float,
    step: Float,
    unit: String,
    decimals: Int,
    description: String,
    liveValue: (() -> Float)? = null,
    liveLabel: String? = null,
    onChange: (Float) -> Unit
) {
    // Slider counts only interior stops, so one is subtracted from the interval count; for example
    // min 0, max 1, step 0.1 gives 10 intervals and 9 steps, and the floor of 0 covers a step
    // wider than the range.
    val steps = (((max - min) / step).roundToInt() - 1).coerceAtLeast(0)
    // Clamping keeps an out-of-range stored value inside valueRange for both the slider and the
    // number text.
    val clamped = value.coerceIn(min, max)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF141922))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = localizedEngineText(title),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            val num = if (decimals <= 0) "%.0f".format(clamped) else "%.${decimals}f".format(clamped)
            Text(
                text = if (unit.isEmpty()) num else "$num $unit",
                color = Color(0xFFFFB74D),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Box(Modifier.fillMaxWidth()) {
            // Snap example: min 0, step 0.1, raw 0.34 gives 3.4, which rounds to 3, so onChange
            // receives 0.3.
            Slider(
                value = clamped,
                onValueChange = { raw ->
                    // Snap the raw slider position to the nearest step within the range
                    val snapped = (min + ((raw - min) / step).roundToInt() * step).coerceIn(min, max)
                    onChange(snapped)
                },
                valueRange = min..max,
                steps = steps
            )
            // The marker gets the Box scope so it overlays the slider track.
            if (liveValue != null) LiveMarker(liveValue, min, max)
        }
        Text(
            text = localizedEngineText(description),
            color = Color(0xFF9AA4B2),
            fontSize = 12.sp
        )
        // The readout needs both liveValue and liveLabel, while the marker above needs only
        // liveValue.
        if (liveValue != null && liveLabel != null) {
            LiveReadout(liveValue, localizedEngineText(liveLabel), unit, decimals)
        }
    }
}

/*
 * Translates the engine editor's fixed labels and help texts by exact string match inside one
 * private composable function. The when expression picks an English string for each known input,
 * or reuses the input when nothing matches. It then passes the untouched original and that English
 * string to appText and returns appText's result unchanged. The function keeps no state and needs
 * no call order. Being private and @Composable, it can only be called from composable code in this
 * same file.
 */
// Maps the Portuguese UI labels and descriptions of the engine editor to their
// English equivalents and passes the result to the app text lookup.

@Composable
private fun localizedEngineText(text: String): String {
    // Matching compares the whole string exactly, so case, spaces, accents, escaped quotes and
    // trailing periods must all agree. A label that differs by one character falls through to
    // else. For example, "Motor" yields "Engine" and "Piso em estrada" yields "Cruising floor",
    // while an unknown label such as "Freio" is returned as is. Kotlin takes the first branch that
    // matches, so if a string were listed twice only its first mapping would ever apply. Some
    // entries, such as "Rev-match (blip)", map to an identical string and so behave like the else
    // case.
    val english = when (text) {
        "Piso pós-troca" -> "Post-shift floor"
        "Quanto o acelerador levanta o giro em baixa/parado. Maior = sobe giro mais fácil." ->
            "How much the accelerator raises RPM at low speed or while stopped. Higher raises RPM more easily."
        "Alívio por permanência" -> "Relaxed dwell"
        "Excedente de giro durante o desacoplamento. Zero = troca seca." ->
            "Extra RPM during disengagement. Zero means a clean shift."
        "Rev-match (blip)" -> "Rev-match (blip)"
        "Distância do redline em que a TCU força a subida para proteger o giro." ->
            "Distance from redline at which the TCU forces an upshift to protect RPM."
        "Marchas" -> "Gears"
        "RPM para reduzir em coast" -> "Coast downshift RPM"
        "Pedal mínimo para reconhecer uma pisada rápida como kickdown." ->
            "Minimum pedal position to recognize a quick press as kickdown."
        "Giro máximo. Maior = motor \"esticado\", agudo; menor = corta cedo, mais grave." ->
            "Maximum engine speed. Higher means a stretched, sharper engine note; lower cuts earlier and sounds deeper."
        "Rapidez do salto de giro no grito. 0 = segue a responsividade; maior = subida mais suave." ->
            "Speed of the RPM jump during the blip. Zero follows responsiveness; higher is smoother."
        "Quanto o giro estoura acima do casamento, em direção ao redline. Maior = grito mais forte." ->
            "How far RPM rises above the match toward redline. Higher means a stronger blip."
        "Ataque do corte" -> "Cut attack"
        "vel. atual" -> "Current speed"
        "Até esta velocidade o giro livre parado atua; depois o RPM segue a roda." ->
            "Stationary free revving applies up to this speed; afterward RPM follows the wheels."
        "Liga o ajuste dinâmico do ponto de troca. Desligado = usa o RPM de subida fixo." ->
            "Enables dynamic shift-point adjustment. Off uses the fixed upshift RPM."
        "Resposta do acelerador ao giro. <1 = pedal parcial já dá punch; >1 = mais linear/suave." ->
            "Accelerator response to RPM. <1 gives punch with partial pedal; >1 is more linear and smooth."
        "Ponto de redução" -> "Downshift point"
        "Ataque (subida)" -> "Attack (rise)"
        "Multiplicador do ganho de rev com o carro parado. Menor = menos giro em baixa." ->
            "Rev-gain multiplier while stationary. Lower means less low-speed RPM."
        "Módulo mínimo de potência negativa que caracteriza frenagem regenerativa." ->
            "Minimum negative power magnitude that indicates regenerative braking."
        "Aceleração que satura o \"agressivo\". Menor = qualquer arrancada já estica a troca." ->
            "Acceleration that saturates the aggressive response. Lower makes any launch stretch the shift."
        "Esticar (agressivo)" -> "Stretch (aggressive)"
        "Espera pós-kickdown" -> "Post-kickdown delay"
        "Reduzir em coast" -> "Downshift while coasting"
        "Corte de torque" -> "Torque cut"
        "Atuação do giro parado" -> "Stationary rev range"
        "Ref. de aceleração" -> "Acceleration reference"
        "Margem de proteção" -> "Protection margin"
        "Tempo contínuo com pedal solto antes de cada redução." ->
            "Continuous time with throttle released before each downshift."
        "Quantidade de marchas que a recuperação pode forçar antes de voltar ao mapa normal." ->
            "Number of gears recovery may force before returning to the normal map."
        "Tempo de troca" -> "Shift time"
        "Fração da potência de referência que caracteriza demanda real para redução." ->
            "Fraction of reference power that indicates a real downshift demand."
        "Teto do giro parado" -> "Stationary RPM ceiling"
        "Flare de RPM" -> "RPM flare"
        "Saída do kickdown" -> "Kickdown release"
        "Máx. de giro somado acima do RPM de subida ao pisar fundo acelerando. Maior = estica mais (ex.: 4000→8000)." ->
            "Maximum RPM added above the upshift point under full throttle. Higher stretches further."
        "O RPM de subida vira o CENTRO: pé fundo acelerando estica a troca; aliviado/estável antecipa (econômico)." ->
            "Upshift RPM becomes the CENTER: full throttle stretches the shift; relaxed or steady driving advances it."
        "Pedal mínimo para subir" -> "Minimum throttle to upshift"
        "Regeneração para reduzir" -> "Regeneration to downshift"
        "Subida do grito" -> "Blip rise"
        "Tempo com pedal solto antes de cada subida quando 'Subir em coast' está ligado." ->
            "Time with throttle released before each upshift when coasting upshift is enabled."
        "Ao aliviar abaixo deste pedal, encerra o kickdown e prepara o retorno às marchas longas." ->
            "Releasing below this throttle ends kickdown and prepares the return to higher gears."
        "Teto do giro livre com o carro parado. 0 = desativado; o máximo é o corta-giro." ->
            "Free-rev ceiling while stationary. Zero disables it; the maximum is the redline."
        "Acima dessa velocidade o reforço de giro de baixa some. Menor = acaba mais cedo." ->
            "Above this speed the low-speed RPM boost fades out. Lower ends it sooner."
        "Pulso transitório de carga/timbre no reacoplamento." ->
            "Transient load and tone pulse during re-engagement."
        "Tempo de queda da intenção agressiva depois de aliviar. Evita mudança instantânea do mapa." ->
            "Time for aggressive intent to fade after release. Prevents an abrupt map change."
        "Tempo após aliviar antes de voltar a subir marchas. Maior = segura o giro por mais tempo." ->
            "Time after releasing before upshifting again. Higher holds RPM longer."
        "Fração da carga removida no miolo da troca." ->
            "Fraction of load removed during the middle of the shift."
        "Folga mínima abaixo do redline prevista para aceitar uma marcha inferior." ->
            "Minimum margin below redline required to accept a lower gear."
        "acel. atual" -> "Current throttle"
        "Giro mínimo na marcha de cima no alívio (anti-lugging). Maior = não deixa o motor \"engasgar\"." ->
            "Minimum RPM in the higher gear while relaxed (anti-lugging). Higher prevents bogging."
        "Decaimento do grito" -> "Blip decay"
        "Piso em estrada" -> "Cruising floor"
        "Kickdown por pisada" -> "Kickdown by pedal intent"
        "Troca dinâmica (por comportamento)" -> "Dynamic shifting (behavior-based)"
        "Acelerador acima disso força uma reduzida. Menor = kickdown dispara mais fácil." ->
            "Throttle above this forces a downshift. Lower triggers kickdown more easily."
        "Permite reduzir perto de baixa rotação com acelerador solto, sem exigir freio." ->
            "Allows downshifting near low RPM with throttle released, without requiring the brake."
        "Giro em que reduz ao desacelerar. Maior = reduz mais cedo, mantendo giro alto." ->
            "RPM at which to downshift while slowing. Higher downshifts earlier and keeps RPM high."
        "Duração total do envelope de troca." -> "Total duration of the shift envelope."
        "Motor" -> "Engine"
        "Impacto do engate" -> "Engagement impact"
        "Tempo aliviado/estável até subir de marcha, como câmbio automático. Menor = alivia mais rápido." ->
            "Relaxed or steady time before upshifting, like an automatic transmission. Lower shifts sooner."
        "Rapidez do giro ao soltar o pedal em baixa. Maior = giro desce devagar (inércia/hang)." ->
            "RPM response when releasing at low speed. Higher makes RPM fall slowly."
        "Reforço parado" -> "Stationary boost"
        "Antecipar (aliviado)" -> "Advance (relaxed)"
        "Permite subir uma marcha depois de muito tempo com o acelerador solto." ->
            "Allows an upshift after coasting for a long time."
        "RPM atual" -> "Current RPM"
        "Velocidade em que a última marcha bate o redline. Maior = marchas mais \"longas\"." ->
            "Speed at which the highest gear reaches redline. Higher means longer gears."
        "Reduzida / \"grito\" (rev-match)" -> "Downshift / \"blip\" (rev-match)"
        "Liga o \"grito\" na reduzida (dá um estouro de giro). Desligado = giro só casa a marcha." ->
            "Enables the blip on downshift. Off means RPM only matches the gear."
        "Espera para reduzir em coast" -> "Coast downshift delay"
        "Giro em que troca para cima. Maior = segura a marcha e gira mais antes de subir." ->
            "RPM at which to upshift. Higher holds the gear and revs further before shifting."
        "Intensidade do grito" -> "Blip intensity"
        "Pedal mínimo sustentado para avançar o dwell pós-kickdown." ->
            "Minimum sustained throttle to advance post-kickdown dwell."
        "Pedal da recuperação" -> "Recovery throttle"
        "Rapidez com que o giro persegue o alvo. Maior = mais nervoso; menor = mais preguiçoso." ->
            "How quickly RPM follows its target. Higher feels more reactive; lower feels lazier."
        "Espera em coast" -> "Coast upshift delay"
        "Máx. subidas na recuperação" -> "Max recovery upshifts"
        "Fração do ganho de rev que sobra em velocidade de cruzeiro. Maior = pedal ainda \"enche\" o giro." ->
            "Fraction of rev gain retained at cruising speed. Higher lets the pedal keep filling RPM."
        "Rapidez própria com que o giro busca a relação seguinte." ->
            "How quickly RPM seeks the next gear ratio."
        "Freio para reduzir" -> "Brake to downshift"
        "Memória da intenção" -> "Intent memory"
        "Por quanto tempo o giro fica alto após o grito. Maior = grito sustentado por mais tempo." ->
            "How long RPM stays high after the blip. Higher sustains it longer."
        "Máx. de giro subtraído abaixo do RPM de subida em condução aliviada. Maior = sobe mais cedo (econômico)." ->
            "Maximum RPM subtracted below the upshift point while relaxed. Higher upshifts earlier."
        "Taxa mínima de subida do pedal para o kickdown por intenção." ->
            "Minimum pedal rise rate for intent-based kickdown."
        "Subir em coast" -> "Upshift while coasting"
        "RPM mecânico abaixo do qual a redução em coast pode acontecer." ->
            "Mechanical RPM below which a coasting downshift may occur."
        "Demanda para reduzir" -> "Downshift demand"
        "Margem do kickdown" -> "Kickdown margin"
        "Velocidade máxima" -> "Top speed"
        "Quantas marchas o câmbio virtual tem. Mais marchas = trocas mais frequentes." ->
            "Number of gears in the virtual transmission. More gears means more frequent shifts."
        "Pressão mínima de freio para permitir redução progressiva." ->
            "Minimum brake pressure to allow a progressive downshift."
        "Release (descida)" -> "Release (fall)"
        "Potência para reduzir" -> "Power to downshift"
        "Abaixo deste pedal, mantém a marcha e deixa o RPM acompanhar a velocidade." ->
            "Below this throttle, hold the gear and let RPM follow speed."
        "Ponto de subida" -> "Upshift point"
        "Troca dinâmica" -> "Dynamic shifting"
        "Kickdown (acelerador)" -> "Kickdown (throttle)"
        "Giro com o carro parado sem acelerar. Maior = ronco de base mais alto." ->
            "Engine speed while stationary without acceleration. Higher means a louder base note."
        "Fim do reforço" -> "Low-speed boost end"
        "Rapidez do giro ao pisar parado/baixa. Menor = arranque de giro mais \"seco\" (punch)." ->
            "RPM response when pressing at a standstill or low speed. Lower gives a sharper punch."
        "Tempo para retirar o torque no início da troca." -> "Time to remove torque at the start of the shift."
        "Tempo de reaplicação do torque no fim da troca." -> "Time to reapply torque at the end of the shift."
        "Giro livre (baixa velocidade)" -> "Free revving (low speed)"
        "Retorno do torque" -> "Torque recovery"
        "Queda de RPM na troca" -> "RPM drop during shift"
        "Número de marchas" -> "Number of gears"
        "Velocidade da pisada" -> "Pedal intent speed"
        "Pedal mínimo para permitir redução progressiva por necessidade de força." ->
            "Minimum throttle to allow a progressive downshift for power demand."
        else -> text
    }
    // The original text, not the English string, is the first argument, so appText always receives
    // the input label alongside its mapped counterpart. For an unmatched label both arguments are
    // the same string. Whatever appText returns becomes this function's result with no further
    // change.
    return appText(text, english)
}

/*
 * Small Compose building blocks for an engine parameter editor. LiveMarker overlays a box,
 * typically a slider track, with a line at the current live value, and LiveReadout prints that
 * value as text; both share LiveColor so the two read as one indicator. ParamSwitch is a labelled
 * on/off row with help text that passes its label and help through localizedEngineText.
 */

// Thin vertical line showing where the live value sits between min and max.
@Composable
private fun BoxScope.LiveMarker(
    value: () -> Float,
    min: Float,
    max: Float
) {
    // Maps the value to a 0..1 share of the range, for example 30 in 0..120 gives 0.25; values
    // outside the range are clamped so the line stays in the box.
    val frac = ((value() - min) / (max - min)).coerceIn(0f, 1f)
    // maxWidth is measured inside the 10 dp side padding, so the offset starts at the padded left
    // edge.
    BoxWithConstraints(Modifier.matchParentSize().padding(horizontal = 10.dp)) {
        Box(
            Modifier
                .offset(x = maxWidth * frac)
                .width(2.dp)
                .fillMaxHeight()
                .padding(vertical = 10.dp)
                .background(LiveColor)
        )
    }
}

@Composable
private fun LiveReadout(
    value: () -> Float,
    label: String,
    suffix: String,
    digits: Int
) {
    val reading = value()
    // digits of zero or less prints a whole number; digits 1 turns 12.34 into "12.3", using the
    // default locale's decimal separator.
    val number = if (digits <= 0) "%.0f".format(reading) else "%.${digits}f".format(reading)
    // An empty suffix adds no trailing space.
    Text(
        label + ": " + if (suffix.length != 0) number + " " + suffix else number,
        color = LiveColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun ParamSwitch(
    label: String,
    value: Boolean,
    description: String,
    onChange: (Boolean) -> Unit
) {
    // The outer padding spaces rows apart before the clip and background; the inner padding insets
    // the content.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF141922))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                localizedEngineText(label),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // The switch only shows value, so the caller must update it from onChange or the
            // toggle will not stay changed.
            Switch(checked = value, onCheckedChange = onChange)
        }
        Text(localizedEngineText(description), color = Color(0xFF9AA4B2), fontSize = 12.sp)
    }
}
