/*
 * Holds one immutable snapshot of everything the tilt-shift calculator screen shows: the lens and
 * sensor choices, the numeric optical parameters with their display texts, the seek bar setup, the
 * enable flags and an optional user message. As a data class, a change is made with copy, which
 * yields a new snapshot.
 */
package uk.co.telretro.tiltshiftcalccompose

import uk.co.telretro.tiltshiftcalccompose.lens.LensBase
import uk.co.telretro.tiltshiftcalccompose.lens.defaultLensList

/**
 * With the defaults, lensIndex 1 picks the second entry of defaultLensList and sensorIndex 0 picks
 * "24". Nothing here checks that either index lies inside its list. copy keeps the same
 * paramEnabled array, and equality compares that array by reference, so changing a flag needs a
 * new BooleanArray.
 */
data class TiltUiState(
    val lenses: List<LensBase> = defaultLensList(),
    val lensIndex: Int = 1,
    val sensorOptions: List<String> = listOf("24", "36"),
    val sensorIndex: Int = 0,

    val interactionMode: Int = 0,
    val activeParam: Int = 0,

    val lensAngle: Double = 0.0,
    val focalLength: Double = 24.0,
    val focusDistanceMeters: Double = 3.0,
    val apertureIndex: Int = 0,
    val cocIndex: Int = 15,
    val scheimpflugMeters: Double = 9.9999999999E7,
    val cameraAngle: Double = 0.0,
    val lensShift: Double = 0.0,

    val seekMax: Int = 0,
    val seekProgress: Int = 0,
    val lowerLabel: String = "",
    val upperLabel: String = "",
    val seekRangeLower: Double = 0.0,
    val seekRangeUpper: Double = 0.0,
    val seekValueEditVisible: Boolean = false,

    val mainParamsPanelVisible: Boolean = false,
    val editingParamIndex: Int? = null,

    val textLensAngle: String = "",
    val textFocalLength: String = "",
    val textFocusDistance: String = "",
    val textAperture: String = "",
    val textCoC: String = "",
    val textScheimpflug: String = "",
    val textCameraAngle: String = "",
    val textShift: String = "",

    val setCameraAngleEnabled: Boolean = false,
    val orientationSensorAvailable: Boolean = false,
    val paramEnabled: BooleanArray = BooleanArray(8) { true },
    val lensSpinnerEnabled: Boolean = true,
    val scenarioVisible: Boolean = false,

    val userMessage: String? = null,
)
