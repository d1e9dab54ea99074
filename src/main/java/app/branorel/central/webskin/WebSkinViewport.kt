/*
 * Holds a pixel viewport size and checks that both sides lie in range.
 */
package app.branorel.central.webskin

/**
 * Pixel viewport size; each side is valid from 1 to 16384.
 */
data class WebSkinViewport(
    val width: Int,
    val height: Int,
) {
    val isValid: Boolean get() = width in 1..WebSkinContract.MAX_VIEWPORT_PX && height in 1..WebSkinContract.MAX_VIEWPORT_PX
}
