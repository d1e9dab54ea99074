/*
 * Translates the engine editor's fixed labels and help texts by exact string match inside one
 * private composable function. The when expression picks an English string for each known input,
 * or reuses the input when nothing matches. It then passes the untouched original and that English
 * string to appText and returns appText's result unchanged. The function keeps no state and needs
 * no call order. Being private and @Composable, it can only be called from composable code in this
 * same file.
 */
package app.branorel.central

import androidx.compose.runtime.Composable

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
