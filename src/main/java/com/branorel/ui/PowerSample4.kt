/*
 * File-private pair of a millisecond timestamp and a kW reading.
 */
package com.branorel.ui

private data class PowerSample4(
    val timeMillis: Long,
    val kw: Float,
)
