/*
 * File-private data pair whose equality and hashing compare both timeMillis and kw.
 */
package com.branorel.ui

private data class PowerSample5(
    val timeMillis: Long,
    val kw: Float,
)
