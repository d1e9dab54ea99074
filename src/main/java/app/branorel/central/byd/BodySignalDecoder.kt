/*
 * Turns raw body signals (doors, lamps, belts, park brake, tyres, turn-signal feature) into
 * nullable states by comparing them with the device's own codes; an unknown or missing value
 * stays null (UNKNOWN for the tyre state) instead of being guessed.
 */
package app.branorel.central.byd

/** Decodificação dos sinais de carroceria — sem Android, testável. */
object BodySignalDecoder {
    /** true/false quando o bruto bate com o código "ligado"/"desligado"; senão null. */
    private fun match(raw: Int?, onCode: Int?, offCode: Int?): Boolean? = when {
        raw == null -> null
        raw == onCode -> true
        raw == offCode -> false
        else -> null
    }

    /** Freio de mão: VALID = puxado. */
    fun engaged(raw: Int?, validCode: Int?, invalidCode: Int?): Boolean? = match(raw, validCode, invalidCode)

    /** Porta aberta/fechada. */
    fun openState(raw: Int?, openCode: Int?, closedCode: Int?): Boolean? = match(raw, openCode, closedCode)

    /** Lâmpada acesa/apagada. */
    fun lamp(raw: Int?, on: Int, off: Int): Boolean? = match(raw, on, off)

    /** Cinto afivelado/solto. */
    fun fastened(raw: Int?, lock: Int, unlock: Int): Boolean? = match(raw, lock, unlock)

    /** true se alguma estiver acesa; null só quando as duas são desconhecidas. */
    fun eitherOn(a: Boolean?, b: Boolean?): Boolean? =
        if (a == null && b == null) null else a == true || b == true

    /**
     * Feature das setas: bit 0 = esquerda, bit 1 = direita (3 = pisca-alerta, 0 = apagadas).
     * Qualquer outro valor é desconhecido.
     */
    fun turnSignalLamps(raw: Int?): TurnLamps? =
        raw?.takeIf { it in 0..3 }?.let { TurnLamps(left = it and 1 != 0, right = it and 2 != 0) }

    /** Pressão em kPa; acima de [TYRE_PRESSURE_MAX_KPA] ou negativa é sentinela. */
    fun pressureKpa(raw: Int?): Int? = raw?.takeIf { it in 0..TYRE_PRESSURE_MAX_KPA }

    fun pressureState(raw: Int?, normal: Int, over: Int, under: Int): TyrePressureState = when (raw) {
        null -> TyrePressureState.UNKNOWN
        normal -> TyrePressureState.NORMAL
        over -> TyrePressureState.HIGH
        under -> TyrePressureState.LOW
        else -> TyrePressureState.UNKNOWN
    }
}
