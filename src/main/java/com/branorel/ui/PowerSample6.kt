/*
 * Pairs a Long time value with a Float reading; being a data class, samples compare by value.
 */
package com.branorel.ui

private data class PowerSample6(val timeMillis: Long, val kw: Float)
