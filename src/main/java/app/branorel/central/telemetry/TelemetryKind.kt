/*
 * The enum names are what TelemetryPrefs stores, and label is the short text for each source.
 */
package app.branorel.central.telemetry

/**
 * Origem da telemetria usada para alimentar o motor em tempo real:
 *  - VEHICLE_API: API do veículo;
 *  - GPS: GPS do celular;
 *  - DEMO: simulador.
 */
enum class TelemetryKind(val label: String) {
    VEHICLE_API("API"),
    GPS("GPS"),
    DEMO("SIMULADO"),
}
