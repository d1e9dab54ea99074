/*
 * Builds edited engine parameter sets one value at a time. Each private helper takes the current
 * EngineParams, makes a data-class copy with exactly one named field replaced by the given float,
 * and hands that copy to the supplied callback, leaving the input object unchanged. Because every
 * helper starts from the params it is given, callers must pass the most recent set, or changes
 * made through an earlier helper call are dropped.
 */
package app.branorel.central

import app.branorel.central.audio.EngineParams

// Parameter-list update helpers: each copies EngineParams with one changed value
// and passes the result to the given callback.
private fun paramListUpdate1(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    // The float reaches global unchecked, so out-of-range values or NaN go to the callback exactly
    // as given; nothing here clamps or rejects them.
    function(
        params.copy(
            global = f,
        )
    )
}

private fun paramListUpdate2(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    // The callback is invoked once, synchronously, before this helper returns.
    function(
        params.copy(
            wind1 = f,
        )
    )
}

private fun paramListUpdate3(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    // Example: if params has wind1 = 0.2 and pulseMix = 0.5, a call with f = 0.8 gives the
    // callback a copy with wind1 = 0.2 and pulseMix = 0.8.
    function(
        params.copy(
            pulseMix = f,
        )
    )
}

private fun paramListUpdate4(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            cabinSpeak = f,
        )
    )
}

private fun paramListUpdate5(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            brakeScream = f,
        )
    )
}

private fun paramListUpdate6(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            trackMotor = f,
        )
    )
}

private fun paramListUpdate7(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            trackFriction = f,
        )
    )
}

private fun paramListUpdate8(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            powerHum = f,
        )
    )
}

private fun paramListUpdate9(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    // Example: calling paramListUpdate8 and then this helper with the same params object means the
    // second callback's copy still holds the old powerHum, since each copy starts from the params
    // passed in.
    function(
        params.copy(
            dcClank = f,
        )
    )
}

private fun paramListUpdate10(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            dcCoast = f,
        )
    )
}

private fun paramListUpdate11(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            bogieClatter = f,
        )
    )
}

private fun paramListUpdate12(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            doorOpen = f,
        )
    )
}

private fun paramListUpdate13(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            chopperRelay = f,
        )
    )
}

private fun paramListUpdate14(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            fanSpeed = f,
        )
    )
}

private fun paramListUpdate15(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    // No scaling or conversion is applied, so f is stored exactly as passed.
    function(
        params.copy(
            wheelSquealDeg = f,
        )
    )
}

private fun paramListUpdate16(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            doorChime = f,
        )
    )
}

private fun paramListUpdate17(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            kneelHiss = f,
        )
    )
}

private fun paramListUpdate18(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    function(
        params.copy(
            hvacSwitch = f,
        )
    )
}

private fun paramListUpdate19(
    function: (EngineParams) -> Unit,
    params: EngineParams,
    f: Float
) {
    // Every field other than motorPitch keeps its value from params.
    function(
        params.copy(
            motorPitch = f,
        )
    )
}
