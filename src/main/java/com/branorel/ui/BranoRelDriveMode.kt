/*
 * Three drive modes whose ordinals follow declaration order, from SPORT 0 to ECO 2.
 */
package com.branorel.ui

enum class BranoRelDriveMode {
    SPORT,
    NORMAL,
    ECO,
}
