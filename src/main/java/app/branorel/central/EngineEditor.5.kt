/*
 * Thirteen private helpers each take a callback, a current EngineParams and one new value. Each
 * builds a fresh EngineParams through its data-class copy, passing all 64 component values in
 * order with the new value in one slot, and hands the result to the callback. Nothing is returned
 * and no state is kept between calls, so the callback is the only way an edit leaves these
 * helpers. The slots written run from the 39th through the 52nd, except the 46th, which none of
 * them writes. Only one helper takes a Boolean.
 */
package app.branorel.central

import app.branorel.central.audio.EngineParams

// This part of the file holds private helpers that each pass one edited value of EngineParams
// to a callback by copying the parameters with that single field changed.

private fun paramListUpdate114(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // Every argument to copy is positional, so the field that changes is decided by where f sits
    // in the list: here it is the 39th value, replacing what component39() would return. If the
    // order of EngineParams' constructor parameters ever shifts, these calls still compile as long
    // as the type at each position still matches, and the edit would then land in a different
    // field with no warning.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), f, params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Replaces the 40th value. For example, if params has component40() equal to 1.0f and f is 2.5f,
 * the callback gets an instance whose component40() is 2.5f and whose other 63 components equal
 * those of params.
 */
private fun paramListUpdate116(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // The callback runs once on every call, even when f equals the value already in the 40th slot.
    // For an ordinary number the instance passed on then compares equal to params under the
    // data-class equals, so any filtering of no-op edits has to happen in the callback.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), f,
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Puts f in the 41st position. The rows hold eight arguments each, so position p sits in row (p -
 * 1) / 8 + 1 at column (p - 1) % 8 + 1, here row 6, column 1. That rule is how to check by eye
 * that f is where intended.
 */
private fun paramListUpdate118(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // f is passed as given, with no clamping, rounding or range check here, so NaN or a value
    // outside any expected range reaches the callback unchanged.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            f, params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 42nd slot, row 6, column 2. The only difference from paramListUpdate118 is that f
 * sits one argument further to the right.
 */
private fun paramListUpdate120(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // params itself is not changed: copy builds a new EngineParams, and each other field of that
    // instance holds the same value or reference that params held, so non-primitive fields are
    // shared between the two rather than duplicated.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), f, params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 43rd slot, row 6, column 3.
 */
private fun paramListUpdate122(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // Each componentN() call reads the current property of params, which is also what copy uses by
    // default for any argument left out. Listing all 63 unchanged values therefore yields the same
    // contents as naming only the edited one.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), f, params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 44th slot, row 6, column 4. For example, with f = 0.0f the new instance has
 * component44() equal to 0.0f, while component43() and component45() keep the values params had.
 */
private fun paramListUpdate124(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // The helper returns nothing of its own, so whatever the callback does with the new instance
    // is the only lasting effect of the call.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), f, params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 45th slot, row 6, column 5. The 46th slot right after it has no helper among these
 * and is carried over unchanged by all of them.
 */
private fun paramListUpdate126(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // The callback receives a new instance each time. If two calls are made from the same params,
    // both start from that older state, and the second result lacks the first edit unless the
    // caller passes in the newer instance.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), f, params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * The one Boolean helper: z replaces the 47th value, row 6, column 7. So the 47th parameter of
 * copy accepts a Boolean, while every other slot edited by these helpers accepts a Float.
 */
private fun paramListUpdate128(function: (EngineParams) -> Unit, params: EngineParams, z: Boolean) {
    // Putting z into a Float slot, or f into this one, fails to compile, because positional
    // arguments are type-checked against copy's parameters. Only a move between slots of the same
    // type would go unnoticed.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), z, params.component48(),
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 48th slot, the last one in row 6 at column 8.
 */
private fun paramListUpdate130(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // The call is synchronous: the callback runs to completion before this helper returns, on the
    // same thread that called the helper.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), f,
            params.component49(), params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 49th slot, which opens row 7 at column 1. By the row and column rule, 48 / 8 + 1 = 7
 * and 48 % 8 + 1 = 1.
 */
private fun paramListUpdate132(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // f is a non-null Float, so no null can enter the edited slot. The other 63 arguments carry
    // whatever nullability their fields declare, passed through unchanged.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            f, params.component50(), params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 50th slot, row 7, column 2.
 */
private fun paramListUpdate134(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // Like the others, this call reads all 64 values and allocates one new EngineParams per
    // invocation. A caller firing it on every step of a continuous control creates one instance
    // per step.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), f, params.component51(), params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 51st slot, row 7, column 3.
 */
private fun paramListUpdate136(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // Adding a constructor parameter ahead of position 51 still compiles when the types line up,
    // because copy fills the trailing argument from its default, but f then lands in the field
    // that used to be 50th. Removing a parameter leaves 64 arguments for 63 slots, which does not
    // compile.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), f, params.component52(), params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}

/**
 * Targets the 52nd slot, row 7, column 4, the highest position any of these helpers writes. The
 * 53rd to 64th values are carried over from params by every helper here.
 */
private fun paramListUpdate138(function: (EngineParams) -> Unit, params: EngineParams, f: Float) {
    // Nothing is caught here. An exception thrown by the callback, or by EngineParams while
    // building the copy, passes straight out to the caller, and in the latter case the callback is
    // never invoked.
    function.invoke(params.copy(
            params.component1(), params.component2(), params.component3(), params.component4(), params.component5(), params.component6(), params.component7(), params.component8(),
            params.component9(), params.component10(), params.component11(), params.component12(), params.component13(), params.component14(), params.component15(), params.component16(),
            params.component17(), params.component18(), params.component19(), params.component20(), params.component21(), params.component22(), params.component23(), params.component24(),
            params.component25(), params.component26(), params.component27(), params.component28(), params.component29(), params.component30(), params.component31(), params.component32(),
            params.component33(), params.component34(), params.component35(), params.component36(), params.component37(), params.component38(), params.component39(), params.component40(),
            params.component41(), params.component42(), params.component43(), params.component44(), params.component45(), params.component46(), params.component47(), params.component48(),
            params.component49(), params.component50(), params.component51(), f, params.component53(), params.component54(), params.component55(), params.component56(),
            params.component57(), params.component58(), params.component59(), params.component60(), params.component61(), params.component62(), params.component63(), params.component64()))
}
