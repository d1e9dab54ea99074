/*
 * Three quality levels, REAL, ESTIMATED and UNKNOWN, ordered by declaration ordinal.
 */
package com.branorel.ui

enum class BranoRelSignalQuality {
    REAL,
    ESTIMATED,
    UNKNOWN,
}
