/*
 * Closed set of four source values, with UNKNOWN as an ordinary constant.
 */
package com.branorel.ui

enum class BranoRelDataSource {
    VEHICLE,
    GPS,
    SIMULATED,
    UNKNOWN,
}
