package app.branorel.central.telemetry

import app.branorel.central.byd.CarSample

/**
 * Um instante de telemetria normalizado, independente da origem (API BYD, GPS do
 * celular ou simulador).
 *
 * [extras] só vem preenchido na origem VEHICLE_API. [instantPowerKw] só vem preenchido
 * na origem DEMO.
 */
data class TelemetryFrame(
    val sample: CarSample,
    val extras: VehicleExtras? = null,
    val instantPowerKw: Float? = null,
)
