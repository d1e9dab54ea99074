/*
 * Decodes the traction battery's raw readings (state of health, lowest and highest cell voltage)
 * and the auxiliary 12 V voltage, returning null for absent and implausible values.
 */
package app.branorel.central.byd

/** Leitura decodificada da bateria; null = não informado. */
data class BatteryPackReading(
    val healthPercent: Int? = null,
    val cellMinVolts: Float? = null,
    val cellMaxVolts: Float? = null,
    val auxVolts: Float? = null,
)

/** Decodificação dos brutos da bateria — isolada para ser testável. */
object BatteryPack {
    /** Saúde (SoH) em %: bruto já em 0..100; fora disso, null. */
    fun healthPercent(raw: Int?): Int? = raw?.takeIf { it in 0..100 }

    /** Tensão de célula: bruto em mV; plausível entre 2,0 e 4,5 V. */
    fun cellVolts(raw: Int?): Float? =
        raw?.let { it / 1000f }?.takeIf { it in 2.0f..4.5f }

    /** Tensão da bateria auxiliar (12 V) em V; plausível entre 6 e 18 V. */
    fun auxVolts(raw: Double?): Float? =
        raw?.takeIf { it.isFinite() && it in 6.0..18.0 }?.toFloat()
}
