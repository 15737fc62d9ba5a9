/*
 * Holds the calculator's screen state in a StateFlow and keeps the attached CameraView in step
 * with it. Parameter changes go to the view first and then through update, which reads the
 * Scheimpflug distance back from the view and rebuilds the display texts. The parameter editor
 * snapshots the state when it opens, turns slider progress or typed text into values, and restores
 * the snapshot on cancel. The chosen lens name and CoC index are kept in SharedPreferences. Before
 * attachCamera, view calls are skipped, but the IScenario members use camera!! and need an
 * attached view.
 */
package uk.co.telretro.tiltshiftcalccompose

import android.app.Application
import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uk.co.telretro.tiltshiftcalccompose.geometry.Rotation
import uk.co.telretro.tiltshiftcalccompose.lens.LensBase
import uk.co.telretro.tiltshiftcalccompose.math.toDegrees
import uk.co.telretro.tiltshiftcalccompose.math.toRadians
import uk.co.telretro.tiltshiftcalccompose.scenario.IScenario
import uk.co.telretro.tiltshiftcalccompose.scenario.ScenarioCalculator
import uk.co.telretro.tiltshiftcalccompose.ui.TiltUiCallback
import uk.co.telretro.tiltshiftcalccompose.view.CameraView

// ── Constants ───────────────────────────────────────────────────────────────

private const val GRANULARITY = 100
/**
 * Camera angle limits in degrees, used by the slider and to clamp the angle taken from the phone's
 * pitch.
 */
private const val MIN_CAMERA_ANGLE = -45
private const val MAX_CAMERA_ANGLE = 45
/**
 * Focus slider bounds in metres, which the slider spans logarithmically over
 * FOCUS_DISTANCE_SEEK_STEPS steps.
 */
private const val MIN_FOCUS_DISTANCE_METERS = 0.25
private const val MAX_FOCUS_DISTANCE_METERS = 5000.0
private const val FOCUS_DISTANCE_SEEK_STEPS = 10000
/**
 * In mm, so dividing by 1000 gives a starting focus distance of 3 m.
 */
private const val DEFAULT_FOCUS_DISTANCE = 3000
/**
 * SharedPreferences file and keys for the saved lens name and CoC index.
 */
private const val PREF_NAME = "TiltShiftCalculatorPreferences"
private const val PREFS_LENS = "prefs_lens"
private const val PREFS_COC = "prefs_coc"

/** CoC choices in mm, 0.015 to 0.035 in steps of 0.001; index 15 is 0.030. */
private val COC_VALUES = List(21) { (15 + it) / 1000.0 }

/**
 * Screen state for TiltMainScreen. Keeps the attached CameraView in step with [ui], reports the
 * view's touches back into it ([TiltUiCallback]) and places the scenario's points ([IScenario]).
 * Lengths in the state are in mm, except the focus and Scheimpflug distances in metres.
 */
class TiltMainViewModel(application: Application) :
    AndroidViewModel(application), TiltUiCallback, IScenario {

    /**
     * Declared before _ui because initialState reads it during construction.
     */
    private val prefs = application.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val _ui = MutableStateFlow(initialState())
    val ui: StateFlow<TiltUiState> = _ui.asStateFlow()

    /**
     * Null until attachCamera; view calls in this class use ?., except in the IScenario members.
     */
    private var camera: CameraView? = null
    /**
     * Snapshot taken when the parameter editor opens and used to undo on cancel; null at other
     * times.
     */
    private var editBackup: TiltUiState? = null
    /**
     * Latest smoothed phone pitch; null while orientation updates are paused, which makes
     * onSetCameraAngleFromPhone do nothing.
     */
    private var phonePitchRadians: Float? = null

    /**
     * Read from the current state on each access, so it follows lensIndex after withLens.
     */
    private val lens: LensBase get() = _ui.value.lenses[_ui.value.lensIndex]

    /**
     * A missing or unknown saved lens name makes indexOfFirst return -1 and falls back to the
     * default lens. A stale CoC index is clamped into 0..20, so COC_VALUES can't be indexed out of
     * range.
     */
    private fun initialState(): TiltUiState {
        val defaults = TiltUiState(focusDistanceMeters = DEFAULT_FOCUS_DISTANCE / 1000.0)
        val savedLens = prefs.getString(PREFS_LENS, null)
        val lensIndex = defaults.lenses.indexOfFirst { it.name == savedLens }
        val cocIndex = prefs.getInt(PREFS_COC, defaults.cocIndex).coerceIn(COC_VALUES.indices)
        return withLens(defaults.copy(cocIndex = cocIndex), if (lensIndex >= 0) lensIndex else defaults.lensIndex)
            .withTexts()
    }

    /**
     * Resets the focal length to the lens's shortest and the aperture to its first entry, and
     * clamps tilt and shift into the new lens's limits; for example, a tilt of 10 with maxAngle 8
     * becomes 8. Of the eight enable flags, only index 1 (focal length) can be off, and only for a
     * fixed focal length.
     */
    private fun withLens(state: TiltUiState, lensIndex: Int): TiltUiState {
        val lens = state.lenses[lensIndex]
        return state.copy(
            lensIndex = lensIndex,
            focalLength = lens.minFocalLength.toDouble(),
            apertureIndex = 0,
            lensAngle = state.lensAngle.coerceIn(-lens.maxAngle, lens.maxAngle),
            lensShift = state.lensShift.coerceIn(-lens.maxShift, lens.maxShift),
            paramEnabled = BooleanArray(8) { it != 1 || lens.minFocalLength != lens.maxFocalLength },
        )
    }

    /** Applies [change], takes the Scheimpflug distance from the view and refreshes the texts. */
    private fun update(change: TiltUiState.() -> TiltUiState) {
        val next = _ui.value.change()
        // The view reports mm; with no view, the state's last value is kept.
        val scheimpflug = camera?.getScheimFlugDistance()?.div(1000.0) ?: next.scheimpflugMeters
        _ui.value = next.copy(scheimpflugMeters = scheimpflug).withTexts()
        // Redraws the view with the new values.
        camera?.invalidate()
    }

    /**
     * The texts follow the parameter indices 0 to 7 that display, seekRange and applyValue share.
     * With zero tilt, the Scheimpflug text is ∞ rather than a distance.
     */
    private fun TiltUiState.withTexts(): TiltUiState = copy(
        textLensAngle = display(0, lensAngle),
        textFocalLength = display(1, focalLength),
        textFocusDistance = display(2, focusDistanceMeters),
        textAperture = display(3, lenses[lensIndex].apertures[apertureIndex]),
        textCoC = display(4, COC_VALUES[cocIndex]),
        textScheimpflug = if (lensAngle == 0.0) "∞" else display(5, scheimpflugMeters),
        textCameraAngle = display(6, cameraAngle),
        textShift = display(7, lensShift),
    )

    /**
     * Locale.US keeps a dot as the decimal separator. For example, index 2 with 3.0 gives "3.00m",
     * index 4 with 0.03 gives "0.030mm", and index 7 falls to the mm branch.
     */
    private fun display(index: Int, value: Double): String = when (index) {
        0, 6 -> "%.2f°".format(Locale.US, value)
        1 -> "%.0fmm".format(Locale.US, value)
        2, 5 -> "%.2fm".format(Locale.US, value)
        3 -> "f/" + plainNumber(value)
        4 -> "%.3fmm".format(Locale.US, value)
        else -> "%.2fmm".format(Locale.US, value)
    }

    /**
     * Whole numbers lose their fraction, so 8.0 shows as "8" while 5.6 stays "5.6".
     */
    private fun plainNumber(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

    /** Hands the view the whole state, as attach and restore need. */
    private fun pushToCamera() {
        // Does nothing without a view; the focus distance is converted from metres to mm on the
        // way.
        val view = camera ?: return
        val state = _ui.value
        // The sensor option is truncated to an Int for the view.
        view.sensorSize = state.sensorOptions[state.sensorIndex].toInt()
        view.setCircleOfConfusion(COC_VALUES[state.cocIndex])
        view.setAperture(lens.apertures[state.apertureIndex])
        view.setFocusDistance(state.focusDistanceMeters * 1000.0)
        view.setFocalLength(state.focalLength)
        view.setLensAngle(state.lensAngle)
        view.setCameraAngle(state.cameraAngle)
        view.setLensShift(state.lensShift)
        // Changes no field, but takes the Scheimpflug distance the view now derives from the
        // setters above and rebuilds the texts.
        update { this }
    }

    /**
     * Registers this as the view's callback before pushing the state, so a newly attached view
     * starts from the current values.
     */
    fun attachCamera(view: CameraView) {
        camera = view
        view.setViewInterface(this)
        pushToCamera()
    }

    fun onLensSelected(position: Int) {
        // The spinner reports its selection after layout too; the lens is already applied then.
        if (position == _ui.value.lensIndex) return
        _ui.value = withLens(_ui.value, position)
        // The name is saved after withLens, so lens already refers to the new choice.
        prefs.edit().putString(PREFS_LENS, lens.name).apply()
        pushToCamera()
    }

    fun onSensorSelected(position: Int) {
        // The view gets the sensor size before update, so the Scheimpflug distance read back
        // reflects it.
        camera?.sensorSize = _ui.value.sensorOptions[position].toInt()
        update { copy(sensorIndex = position) }
    }

    fun onModeChanged(mode: Int) {
        // Mode 0 is pinch and zoom; any other mode goes to the focal plane calculator, and mode 1
        // also changes what setScheimpflugFromTouch does.
        if (mode == 0) camera?.activatePinchAndZoom() else camera?.activateFocalPlaneCalculator(mode)
        update { copy(interactionMode = mode) }
    }

    fun setMainParamsPanelVisible(visible: Boolean) = update { copy(mainParamsPanelVisible = visible) }

    /**
     * List order matches the parameter indices, so an index outside 0 to 7 throws.
     */
    fun paramValueForDisplay(index: Int): String = with(_ui.value) {
        listOf(
            textLensAngle, textFocalLength, textFocusDistance, textAperture,
            textCoC, textScheimpflug, textCameraAngle, textShift,
        )[index]
    }

    // ── Parameter editor ────────────────────────────────────────────────────

    private class SeekRange(val lower: Double, val upper: Double, val max: Int)

    /**
     * Linear ranges step by 1/GRANULARITY of a unit; for example, a tilt range of -8 to 8 gives
     * 1600 steps. Focus uses a fixed step count, and aperture and CoC use list positions as
     * progress.
     */
    private fun seekRange(index: Int): SeekRange {
        val lens = lens
        fun linear(lower: Double, upper: Double) =
            SeekRange(lower, upper, ((upper - lower) * GRANULARITY).roundToInt())
        return when (index) {
            0 -> linear(-lens.maxAngle, lens.maxAngle)
            1 -> linear(lens.minFocalLength.toDouble(), lens.maxFocalLength.toDouble())
            2 -> SeekRange(MIN_FOCUS_DISTANCE_METERS, MAX_FOCUS_DISTANCE_METERS, FOCUS_DISTANCE_SEEK_STEPS)
            3 -> SeekRange(lens.apertures.first(), lens.apertures.last(), lens.apertures.lastIndex)
            4 -> SeekRange(COC_VALUES.first(), COC_VALUES.last(), COC_VALUES.lastIndex)
            // Heights in metres that tilts from the lens's largest down to 1/GRANULARITY degree
            // give, rounded inwards to the slider's step.
            5 -> {
                // Example: a focal length of 50 with maxAngle 10 gives 0.2836 m, rounded up to
                // 0.29. At 0.01° it gives 286.4789 m, rounded down to 286.47, so the slider has
                // 28618 steps.
                fun heightMeters(angle: Double) = _ui.value.focalLength / tan(toRadians(angle)) / 1000.0
                linear(
                    ceil(heightMeters(lens.maxAngle) * GRANULARITY) / GRANULARITY,
                    floor(heightMeters(1.0 / GRANULARITY) * GRANULARITY) / GRANULARITY,
                )
            }
            6 -> linear(MIN_CAMERA_ANGLE.toDouble(), MAX_CAMERA_ANGLE.toDouble())
            else -> linear(-lens.maxShift, lens.maxShift)
        }
    }

    /**
     * The inverse of progressOf. Linear parameters give lower + progress/100; for example, camera
     * angle progress 4500 gives -45 + 45 = 0°.
     */
    private fun valueAt(index: Int, progress: Int): Double {
        val range = seekRange(index)
        return when (index) {
            // Logarithmic: with 0.25 to 5000 m, progress 5000 of 10000 gives 0.25 × 20000^0.5 ≈
            // 35.36 m.
            2 -> range.lower * (range.upper / range.lower).pow(progress.toDouble() / range.max)
            3 -> lens.apertures[progress]
            4 -> COC_VALUES[progress]
            else -> range.lower + progress.toDouble() / GRANULARITY
        }
    }

    private fun progressOf(index: Int, value: Double): Int {
        val range = seekRange(index)
        val progress = when (index) {
            // abs admits negative focus distances; 35.36 m maps back to progress 5000.
            2 -> (ln(abs(value) / range.lower) / ln(range.upper / range.lower) * range.max).roundToInt()
            // Aperture and CoC progress is their stored index and is not derived from value.
            3 -> _ui.value.apertureIndex
            4 -> _ui.value.cocIndex
            else -> ((value - range.lower) * GRANULARITY).roundToInt()
        }
        // Values outside the slider's range, such as a Scheimpflug distance beyond its bounds, pin
        // the slider at one end.
        return progress.coerceIn(0, range.max)
    }

    /**
     * Returns the parameter in state units: degrees, mm, or metres for focus and Scheimpflug.
     */
    private fun valueOf(index: Int): Double = with(_ui.value) {
        when (index) {
            0 -> lensAngle
            1 -> focalLength
            2 -> focusDistanceMeters
            3 -> lens.apertures[apertureIndex]
            4 -> COC_VALUES[cocIndex]
            5 -> scheimpflugMeters
            6 -> cameraAngle
            else -> lensShift
        }
    }

    /** Sets one of the eight parameters on the view and in the state. */
    private fun applyValue(index: Int, value: Double) {
        // The view is set first, so that update reads back the Scheimpflug distance the view
        // derives from the new value.
        val view = camera
        when (index) {
            0 -> view?.setLensAngle(value)
            1 -> view?.setFocalLength(value)
            2 -> view?.setFocusDistance(value * 1000.0)
            3 -> view?.setAperture(value)
            4 -> view?.setCircleOfConfusion(value)
            5 -> view?.setScheimFlugDistance(value * 1000.0)
            6 -> view?.setCameraAngle(value)
            else -> view?.setLensShift(value)
        }
        update {
            when (index) {
                0 -> copy(lensAngle = value)
                1 -> copy(focalLength = value)
                2 -> copy(focusDistanceMeters = value)
                // Exact match; the callers shown pass an element taken from the apertures or
                // COC_VALUES list.
                3 -> copy(apertureIndex = lens.apertures.indexOfFirst { it == value })
                4 -> copy(cocIndex = COC_VALUES.indexOfFirst { it == value })
                // Setting the Scheimpflug distance moves the tilt, which is read from the view;
                // without a view, the tilt stays.
                5 -> copy(lensAngle = view?.getLensAngle() ?: lensAngle)
                6 -> copy(cameraAngle = value)
                else -> copy(lensShift = value)
            }
        }
    }

    fun openParamEditor(index: Int) {
        // Taken before any change, for closeParamEditor(false).
        editBackup = _ui.value
        // The state keeps these bounds for the labels and for checking typed text until the editor
        // closes.
        val range = seekRange(index)
        update {
            copy(
                editingParamIndex = index,
                seekRangeLower = range.lower,
                seekRangeUpper = range.upper,
                seekMax = range.max,
                seekProgress = progressOf(index, valueOf(index)),
                lowerLabel = display(index, range.lower),
                upperLabel = display(index, range.upper),
            )
        }
    }

    /**
     * With no editor open, it returns the lens angle (index 0).
     */
    fun currentSeekValue(): Double = valueOf(_ui.value.editingParamIndex ?: 0)

    fun onSeekProgress(progress: Int) {
        // Ignored when no editor is open.
        val index = _ui.value.editingParamIndex ?: return
        applyValue(index, valueAt(index, progress))
        // Records the slider position separately, since applyValue leaves seekProgress alone.
        update { copy(seekProgress = progress) }
    }

    /** Keeps the edited value, or puts back all eight parameters as they were when it opened. */
    fun closeParamEditor(confirm: Boolean) {
        val index = _ui.value.editingParamIndex
        val backup = editBackup
        // Cleared before restoring, so a second close can't restore an old snapshot.
        editBackup = null
        if (!confirm && backup != null) restoreParams(backup)
        update { copy(editingParamIndex = null) }
        // Only a confirmed CoC edit is persisted; no other edited parameter is saved here.
        if (confirm && index == 4) prefs.edit().putInt(PREFS_COC, _ui.value.cocIndex).apply()
    }

    private fun restoreParams(from: TiltUiState) {
        // Lens, sensor and mode stay as they are. The Scheimpflug distance isn't copied; with a
        // view attached, pushToCamera's update reads it back.
        _ui.value = _ui.value.copy(
            lensAngle = from.lensAngle,
            focalLength = from.focalLength,
            focusDistanceMeters = from.focusDistanceMeters,
            apertureIndex = from.apertureIndex,
            cocIndex = from.cocIndex,
            cameraAngle = from.cameraAngle,
            lensShift = from.lensShift,
        )
        pushToCamera()
    }

    /** Applies a typed value; returns null, or the message that tells why it was refused. */
    fun tryApplySeekValueFromEdit(text: String): String? {
        // Returns null both when no editor is open and on success.
        val index = _ui.value.editingParamIndex ?: return null
        val app = getApplication<Application>()
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return app.getString(R.string.seek_edit_empty)
        var value = trimmed.toDoubleOrNull() ?: return app.getString(R.string.seek_edit_invalid_number)
        // Bounds set by openParamEditor.
        val range = _ui.value.seekRangeLower.._ui.value.seekRangeUpper
        when (index) {
            // The aperture must match a list entry within 1e-6; the list is its range, so no
            // bounds check follows.
            3 -> value = lens.apertures.firstOrNull { abs(it - value) < 1e-6 }
                ?: return app.getString(R.string.seek_edit_aperture_not_found, trimmed)
            // The ± toggle gives negative focus distances; their size must be in range.
            2 -> if (abs(value) !in range) return outOfRange(app)
            else -> if (value !in range) return outOfRange(app)
        }
        // Snapped to the nearest list value after the range check; for example, 0.0234 becomes
        // 0.023.
        if (index == 4) value = COC_VALUES.minBy { abs(it - value) }
        applyValue(index, value)
        // Moves the slider to the typed value, since no seek event did.
        update { copy(seekProgress = progressOf(index, value)) }
        return null
    }

    /**
     * The message uses the bound labels made when the editor opened.
     */
    private fun outOfRange(app: Application): String = app.getString(
        R.string.seek_edit_out_of_range,
        app.getString(R.string.seek_edit_range, _ui.value.lowerLabel, _ui.value.upperLabel),
    )

    /**
     * Unitless text for the edit field: a plain aperture, three decimals for CoC, and two decimals
     * otherwise.
     */
    fun formatSeekValueForEdit(value: Double): String = when (_ui.value.editingParamIndex) {
        3 -> plainNumber(value)
        4 -> "%.3f".format(Locale.US, value)
        else -> "%.2f".format(Locale.US, value)
    }

    // ── Menu ────────────────────────────────────────────────────────────────

    fun zeroLensAngle() = applyValue(0, 0.0)

    /**
     * Both zero helpers go through applyValue, so the view and the state change together.
     */
    fun zeroCameraAngle() = applyValue(6, 0.0)

    fun resetTouchPoints() {
        camera?.resetTouchPoints()
        camera?.invalidate()
    }

    /** Every parameter back to its start for the chosen lens; touch points, object and zoom cleared. */
    fun resetAll() {
        // Clears touch points and the view's own state before the default parameters are pushed.
        camera?.resetTouchPoints()
        camera?.reset()
        restoreParams(
            withLens(TiltUiState(focusDistanceMeters = DEFAULT_FOCUS_DISTANCE / 1000.0), _ui.value.lensIndex),
        )
        // Saves the default CoC index so the reset also applies after a restart.
        prefs.edit().putInt(PREFS_COC, _ui.value.cocIndex).apply()
    }

    fun showScenario() = update { copy(scenarioVisible = true) }

    fun dismissScenario() = update { copy(scenarioVisible = false) }

    fun dismissUserMessage() = update { copy(userMessage = null) }

    // ── Camera angle from the phone ─────────────────────────────────────────

    fun setOrientationSensorAvailable(available: Boolean) =
        update { copy(orientationSensorAvailable = available) }

    /**
     * Only the pitch is used. The update runs only when the button flag turns on, not on every
     * sample.
     */
    fun onPhoneOrientation(roll: Float, pitch: Float, yaw: Float) {
        phonePitchRadians = pitch
        if (_ui.value.orientationSensorAvailable && !_ui.value.setCameraAngleEnabled) {
            update { copy(setCameraAngleEnabled = true) }
        }
    }

    fun onOrientationPaused() {
        // Drops the old pitch so the button can't apply it.
        phonePitchRadians = null
        update { copy(setCameraAngleEnabled = false) }
    }

    fun onSetCameraAngleFromPhone() {
        val pitch = phonePitchRadians ?: return
        if (!_ui.value.setCameraAngleEnabled) return
        // Radians to degrees, clamped to ±45; for example, 0.9 rad ≈ 51.6° becomes 45.
        applyValue(6, toDegrees(pitch.toDouble()).coerceIn(MIN_CAMERA_ANGLE.toDouble(), MAX_CAMERA_ANGLE.toDouble()))
    }

    // ── Scenario ────────────────────────────────────────────────────────────

    /** Solves for the smallest aperture that keeps the object in focus, and shows the result. */
    fun runScenario(cameraHeightMm: Int, objectDistanceM: Float, objectHeightM: Float) {
        // Does nothing without a view; the calculator works on the view and on this as IScenario.
        val view = camera ?: return
        val lens = lens
        val calculator = ScenarioCalculator(view, this)
        // Distances go in as mm, together with the current shift and the lens's aperture list.
        val result = calculator.solve(
            cameraHeightMm.toDouble(),
            objectDistanceM * 1000.0,
            objectHeightM * 1000.0,
            _ui.value.lensShift,
            lens.apertures,
        )
        // The view gets the calculator and fits its scale to the object distance.
        view.setScenarioCalculator(calculator)
        view.fitToDistance(objectDistanceM * 1000.0)
        update {
            // The aperture index comes from an exact match against the list. A null result message
            // is replaced by a success text that names the aperture.
            copy(
                apertureIndex = lens.apertures.indexOfFirst { it == result.aperture },
                focusDistanceMeters = result.focusDistanceMm / 1000.0,
                lensAngle = result.lensAngle,
                userMessage = result.message
                    ?: "Smallest aperture that covers the object: f/${plainNumber(result.aperture)}",
            )
        }
    }

    // ── TiltUiCallback: what the view computes from touches ─────────────────

    override fun setScheimpflug(distance: Double) {
        // The view reads its new lens angle straight after this call.
        camera?.setScheimFlugDistance(distance)
        // Copies back the tilt the view derives; without a view, the old tilt stays.
        update { copy(lensAngle = camera?.getLensAngle() ?: lensAngle) }
    }

    override fun setLensAngle(angle: Double) = update { copy(lensAngle = angle) }

    /**
     * The view reports mm, while the state holds metres.
     */
    override fun setFocusDistance(distance: Double) = update { copy(focusDistanceMeters = distance / 1000.0) }

    override fun setScheimpflugFromTouch(distance: Double) {
        val view = camera ?: return
        view.setScheimFlugDistance(distance)
        // In mode 1, the focal plane is also moved through the touch point, so both tilt and focus
        // distance are read back afterwards.
        if (_ui.value.interactionMode == 1) view.setFocalPlaneFromScheimpflugAndTouchPoint()
        update { copy(lensAngle = view.getLensAngle(), focusDistanceMeters = view.getFocusDistance() / 1000.0) }
    }

    /** A drag left of the lens: its height, in the camera's frame, sets the Scheimpflug point. */
    override fun touchEvent(event: MotionEvent): Boolean {
        val view = camera ?: return false
        // Only press and drag are consumed; every other action returns false.
        if (event.actionMasked != MotionEvent.ACTION_DOWN && event.actionMasked != MotionEvent.ACTION_MOVE) {
            return false
        }
        // Undoing the camera rotation puts the touch in the camera's frame before its y is used;
        // the new PointF is rotated in place.
        val point = negativeAdjustment(PointF(event.x, event.y))
        view.setScheimpflugDistance(point.y)
        return true
    }

    // ── IScenario: the view's frame and conversions ─────────────────────────

    override val rotationCenter: PointF get() = camera!!.getRotationCenter()

    /**
     * Taken from the view, not from the state; camera!! throws when no view is attached.
     */
    override val cameraAngle: Double get() = camera!!.getCameraAngle()

    /**
     * Screen and mm conversions are handed to the view.
     */
    override fun screen2mmX(x: Float): Float = camera!!.screen2mmX(x)

    override fun screen2mmY(y: Float): Float = camera!!.screen2mmY(y)

    override fun mm2ScreenX(x: Float): Float = camera!!.mm2ScreenX(x.toDouble())

    override fun mm2ScreenY(y: Float): Float = camera!!.mm2ScreenY(y.toDouble())

    /**
     * Rotates by +cameraAngle around the view's rotation centre and writes the result into the
     * given point.
     */
    override fun positiveAdjustment(point: PointF): PointF =
        Rotation.rotate(rotationCenter, cameraAngle, point.x, point.y, point)

    /**
     * The opposite rotation, which undoes positiveAdjustment up to rounding.
     */
    override fun negativeAdjustment(point: PointF): PointF =
        Rotation.rotate(rotationCenter, -cameraAngle, point.x, point.y, point)

    /**
     * positiveRotation chooses the sign of the camera angle handed to the view.
     */
    override fun mm2ScreenXY(xmm: Double, ymm: Double, positiveRotation: Boolean): PointF =
        camera!!.mm2ScreenXY(xmm, ymm, if (positiveRotation) cameraAngle else -cameraAngle)
}
