/*
 * Private timestamp and kW pair, visible only within this file.
 */
package com.branorel.ui

private data class PowerSample3(
    val timeMillis: Long,
    val kw: Float,
)
