/*
 * Constant tables for each group of body properties, where each area is a HalArea built from a
 * name, a number and a short key, plus a kPa ceiling for tyre pressure. JvmName exposes them to
 * Java through VehicleBodyKt.
 */
@file:JvmName("VehicleBodyKt")

package app.branorel.central.byd

/**
 * Area tables of the body/comfort/cabin properties, and the tyre pressure
 * ceiling.
 */

const val TYRE_PRESSURE_MAX_KPA = 4094

/**
 * Numbers run 1 to 6 in list order, and the hood and trunk sit alongside the four doors.
 */
val DOOR_AREAS = listOf(
    HalArea("BODYWORK_CMD_DOOR_LEFT_FRONT", 1, "frontLeft"),
    HalArea("BODYWORK_CMD_DOOR_RIGHT_FRONT", 2, "frontRight"),
    HalArea("BODYWORK_CMD_DOOR_LEFT_REAR", 3, "rearLeft"),
    HalArea("BODYWORK_CMD_DOOR_RIGHT_REAR", 4, "rearRight"),
    HalArea("BODYWORK_CMD_DOOR_HOOD", 5, "hood"),
    HalArea("BODYWORK_CMD_DOOR_LUGGAGE_DOOR", 6, "trunk"),
)

/**
 * Numbers do not follow list order (turn signals are 4 and 5, beams 2 and 3), so an entry's index
 * is not its number.
 */
val LIGHT_AREAS = listOf(
    HalArea("LIGHT_LEFT_TURN_SIGNAL", 4, "turnLeft"),
    HalArea("LIGHT_RIGHT_TURN_SIGNAL", 5, "turnRight"),
    HalArea("LIGHT_LOW_BEAM", 2, "lowBeam"),
    HalArea("LIGHT_HIGH_BEAM", 3, "highBeam"),
    HalArea("LIGHT_FRONT_FOG", 6, "frontFog"),
    HalArea("LIGHT_REAR_FOG", 7, "rearFog"),
)

/**
 * This reuses the 1 to 4 numbers and the keys of the first four door entries.
 */
val TYRE_AREAS = listOf(
    HalArea("TYRE_COMMAND_AREA_LEFT_FRONT", 1, "frontLeft"),
    HalArea("TYRE_COMMAND_AREA_RIGHT_FRONT", 2, "frontRight"),
    HalArea("TYRE_COMMAND_AREA_LEFT_REAR", 3, "rearLeft"),
    HalArea("TYRE_COMMAND_AREA_RIGHT_REAR", 4, "rearRight"),
)

/**
 * There are two entries here, keyed driver and passenger.
 */
val BELT_AREAS = listOf(
    HalArea("SAFETY_BELT_AREA_MAIN", 1, "driver"),
    HalArea("SAFETY_BELT_AREA_DEPUTY", 2, "passenger"),
)
