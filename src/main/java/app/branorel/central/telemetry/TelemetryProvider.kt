package app.branorel.central.telemetry

import app.branorel.central.byd.CarSample

/** Contrato de uma origem de telemetria: ligar, ler uma amostra por frame, desligar. */
interface TelemetryProvider {
    /** True quando a origem está pronta para fornecer leituras. */
    val available: Boolean

    /** Último erro relevante (null se tudo certo). */
    val lastError: String?

    /** Rótulo curto do estado atual. */
    val status: String

    /** Inicia a coleta. */
    fun start()

    /** Encerra a coleta. */
    fun stop()

    /** Uma amostra nova por frame, ou null se a origem ficou indisponível. */
    fun read(dt: Float): CarSample?
}
