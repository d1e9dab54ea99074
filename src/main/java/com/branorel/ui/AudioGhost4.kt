/*
 * Pairs a list of audio sample values with the nanosecond time they were received.
 */
package com.branorel.ui

private data class AudioGhost4(
    val samples: List<Float>,
    val receivedNanos: Long
)
