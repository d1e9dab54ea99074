/*
 * A three-way powertrain classification with no codes or data attached.
 */
package app.branorel.central.byd

/** The car's powertrain kind; UNKNOWN when it can't be determined. */
enum class Powertrain {
    PURE_EV,
    HAS_COMBUSTION,
    UNKNOWN,
}
