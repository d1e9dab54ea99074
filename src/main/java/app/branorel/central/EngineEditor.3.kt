/*
 * Renders the engine tuning editor as one stateless Compose list. Every control reads its current
 * value from the EngineParams passed in. On change, it hands a modified copy back through
 * onParamsChange, so the caller owns the state and must recompose with the new object before the
 * control shows the new value. Gear count and top speed are not read from or written to
 * EngineParams here: they come in as separate arguments and go out through their own callbacks.
 * Controls are grouped under section titles, and selected sliders are paired with a reading from
 * EngineLive.
 */
package app.branorel.central

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import app.branorel.central.audio.EngineParams
import kotlin.math.roundToInt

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
        "O RPM de subida vira o CENTRO: p\u00e9 fundo acelerando estica a troca; aliviado/est\u00e1vel antecipa (econ\u00f4mico).",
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
