package app.branorel.central.byd

/**
 * BYD HAL zone/area descriptor. Used when a HAL method takes (areaId) so we can ask the
 * class for the real constant and fall back to [fallback] if absent.
 */
data class HalArea(val field: String, val fallback: Int, val label: String)
