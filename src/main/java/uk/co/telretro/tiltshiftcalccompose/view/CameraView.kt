/*
 * Draws a side view of a tilt-shift camera and turns touches into focus and Scheimpflug settings.
 * The setters store lens parameters and rerun TiltCalculator2. onDraw reads that calculator's
 * Scheimpflug point and its near, focus and far points, maps them through mm2ScreenXY, and clips
 * them to the view and to the side in front of the lens plane. onSizeChanged must run before
 * touches or drawing: it sets isReadyToDraw and creates the PinchAndZoom and FocalPlainCalculator
 * pair. mScreenHandler then switches between those two to decide which one receives touches on the
 * right of the lens. Results of taps go back out through the TiltUiCallback given to
 * setViewInterface.
 */
package uk.co.telretro.tiltshiftcalccompose.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import uk.co.telretro.tiltshiftcalccompose.R
import uk.co.telretro.tiltshiftcalccompose.core.Constants
import uk.co.telretro.tiltshiftcalccompose.dof.DepthOfField
import uk.co.telretro.tiltshiftcalccompose.geometry.Rotation
import uk.co.telretro.tiltshiftcalccompose.math.toRadians
import uk.co.telretro.tiltshiftcalccompose.pinch.FocalPlainCalculator
import uk.co.telretro.tiltshiftcalccompose.pinch.IFocalPlain
import uk.co.telretro.tiltshiftcalccompose.pinch.IRotation
import uk.co.telretro.tiltshiftcalccompose.pinch.IScreenHandler
import uk.co.telretro.tiltshiftcalccompose.pinch.PinchAndZoom
import uk.co.telretro.tiltshiftcalccompose.scenario.ScenarioCalculator
import uk.co.telretro.tiltshiftcalccompose.tilt.TiltCalculator2
import uk.co.telretro.tiltshiftcalccompose.ui.TiltUiCallback
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * Side view of a tilt-shift camera: draws the camera, distance rulers, field of view and the
 * near, focus and far planes, and turns touches into Scheimpflug and focus settings.
 *
 * World coordinates are in mm with the lens at [mLensPos]; [mm2ScreenXY] maps them to the screen,
 * rotating by the camera angle about [getRotationCenter].
 */
class CameraView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * The setter writes mSensorSize, whose own setter is private, so this property is the only way
     * to change it from outside. drawFOV reads it on the next redraw; nothing here calls
     * invalidate.
     */
    var sensorSize: Int
        get() = mSensorSize
        set(value) {
            mSensorSize = value
        }

    /**
     * Receives focus distance, Scheimpflug and lens-angle results and raw touches. It stays null
     * until setViewInterface is called, and every ?. call on it is skipped until then.
     */
    private var mViewInterface: TiltUiCallback? = null

    fun setViewInterface(view: TiltUiCallback) {
        mViewInterface = view
    }

    /**
     * Resets whichever handler is current, pinch-and-zoom or focal-plane calculator. It then
     * removes the scenario object before dropping the reference. No redraw is requested.
     */
    fun reset() {
        mScreenHandler?.reset()
        mScenarioCalculator?.removeObject()
        mScenarioCalculator = null
    }

    fun resetTouchPoints() {
        // Returns early before the first layout, because touching the lateinit mPinchAndZoom or
        // mFocalPlainCalculator would throw.
        if (!isPinchAndZoomReady) return

        mPinchAndZoom.resetTouchPoints()
        mFocalPlainCalculator.resetTouchPoints()
        mTouchPoint1 = null
        mTouchPoint2 = null
        mScenarioCalculator?.removeObject()
        mScenarioCalculator = null
    }

    fun setScenarioCalculator(scenarioCalculator: ScenarioCalculator?) {
        mScenarioCalculator = scenarioCalculator
    }

    val focalPlainCalculator: FocalPlainCalculator
        get() {
            // Throws IllegalStateException when read before onSizeChanged has created the
            // calculator.
            check(::mFocalPlainCalculator.isInitialized) { "CameraView not laid out yet" }
            return mFocalPlainCalculator
        }

    fun getTiltCalculator(): TiltCalculator2 = mTiltCalculator

    fun getFocalLength(): Double = mFocalLength

    /** Pinch-and-zoom is created in [initPinchAndZoom] on first layout, not in [init] — avoid early access. */
    private val isPinchAndZoomReady: Boolean get() = ::mPinchAndZoom.isInitialized

    /** [mFocalPlainCalculator] is only created in [initPinchAndZoom]; guard tilt/UI hooks until then. */
    private val isFocalPlainCalculatorReady: Boolean get() = ::mFocalPlainCalculator.isInitialized

    /**
     * World position of the lens in mm: X = 0 and Y = 11,000 / 2 = 5,500. initCamera replaces this
     * object on each size change.
     */
    private var mLensPos = PointF(0f, SCREEN_HEIGHT_MM / 2f)

    // lens shift
    private var mShift: Double = 0.0

    // rotation angle
    private var mCameraAngle: Double = 0.0

    /**
     * Shared with mTiltCalculator, so setCircleOfConfusion on this object affects the calculator's
     * next calculate.
     */
    private val mDepthOfField = DepthOfField()

    private val mTiltCalculator = TiltCalculator2(mDepthOfField)

    /**
     * Current touch and coordinate handler. It is null until the first onSizeChanged, and that
     * null also tells onSizeChanged that initPinchAndZoom has not run yet. While null, mm2ScreenX
     * and mm2ScreenY fall back to plain proportional scaling.
     */
    private var mScreenHandler: IScreenHandler? = null
    private lateinit var mPinchAndZoom: PinchAndZoom
    private lateinit var mFocalPlainCalculator: FocalPlainCalculator

    /**
     * In degrees, since calculateFocusDistanceFromScheimpflugPointAndOtherPoint passes it to
     * toRadians. Exactly 0.0 is treated as an untilted lens in setFocalLength, setLensAngle,
     * setOnePoint and onDraw.
     */
    private var mLensAngle = 0.0

    /**
     * Latest finger position, in screen coordinates with the camera rotation undone, while a
     * finger is down left of the lens. It is cleared on ACTION_UP.
     */
    private var mTouchPoint: PointF? = null

    /**
     * Focus distance in mm, in front of the lens. It is set from outside or derived from taps in
     * setOnePoint and set2Points.
     */
    private var mFocusDistance = 0.0

    // in mm
    private var mScheimflugDistance = 0.0

    /**
     * The camera icon spans mCameraWidth + 2 × mLensLength = 150 + 90 + 90 = 330 mm in X and
     * mCameraHeight = 400 mm in Y; see cameraIconDestRect.
     */
    private var mLensLength = 90 // mm
    private var mCameraHeight = 400 // mm
    private var mCameraWidth = 150 // mm

    /**
     * Sensor dimension in mm used for the field-of-view half angle; the default of 24 gives a half
     * height of 12 mm.
     */
    var mSensorSize = 24
        private set

    private var mViewWidth: Int = 0
    private var mViewHeight: Int = 0

    private lateinit var mCameraPaint: Paint
    private lateinit var mFocusPaint: Paint
    private lateinit var mNearPaint: Paint
    private lateinit var mFarPaint: Paint

    private lateinit var mTouchPaint: Paint

    // field of view
    private lateinit var mFOVPaint: Paint

    // coordinate paint
    private lateinit var mCoordPaint: Paint

    /**
     * Also the X offset from the lens to the apex of the drawn field-of-view rays in drawFOVLine.
     */
    private var mFocalLength = 17.0 // in mm

    /**
     * Stays 0 until setAperture is called. canRecalculateTilt rejects values ≤ 0, so tap-driven
     * recalculation is skipped until then.
     */
    private var mAperture = 0.0

    /**
     * 0 while pinch-and-zoom is active; otherwise the point count passed to
     * activateFocalPlaneCalculator. onTouchEvent has branches for 0 and 1 only.
     */
    private var mNoOfPoints: Int = 0

    /**
     * Tapped points in world mm, set by FocalPlainCallback. Null means no point since the last
     * reset, and onTouchEvent's one-point branch checks mTouchPoint1 for that.
     */
    private var mTouchPoint1: PointF? = null
    private var mTouchPoint2: PointF? = null

    private lateinit var mInfinityPaint: Paint
    private lateinit var mHyperFocalPaint: Paint

    /**
     * Set by onSizeChanged; until then onDraw draws nothing, because the paths it uses need the
     * lateinit handlers.
     */
    private var isReadyToDraw = false

    private lateinit var mScenarioPaint: Paint
    /**
     * When set, onDraw draws its object in world mm, with Y relative to the lens, and uses
     * mScenarioPaint for the focal-plane touch points.
     */
    private var mScenarioCalculator : ScenarioCalculator? = null

    private val mCameraIconPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Nullable because BitmapFactory.decodeResource returns null when the resource cannot be
     * decoded; drawCamera then draws a plain rectangle.
     */
    private val mCameraIcon: Bitmap?

    init {
        val resources = context.resources
        // Every paint gets a 6 px stroke, anti-aliasing and dithering; only the colour differs.
        mCameraPaint = createPaint(ContextCompat.getColor(context, R.color.darkGrey), 6, true, true)
        mFocusPaint = createPaint(ContextCompat.getColor(context, R.color.focalPlain), 6, true, true)
        mNearPaint = createPaint(ContextCompat.getColor(context, R.color.nearPOF), 6, true, true)
        mFarPaint = createPaint(ContextCompat.getColor(context, R.color.farPOF), 6, true, true)
        mTouchPaint = createPaint(ContextCompat.getColor(context, R.color.redTouch), 6, true, true)
        mFOVPaint = createPaint(ContextCompat.getColor(context, R.color.grey), 6, true, true)
        mCoordPaint = createPaint(ContextCompat.getColor(context, R.color.redTouch), 6, true, true)
        mInfinityPaint = createPaint(ContextCompat.getColor(context, R.color.infinity), 6, true, true)
        mHyperFocalPaint = createPaint(ContextCompat.getColor(context, R.color.yellow), 6, true, true)
        mScenarioPaint = createPaint(ContextCompat.getColor(context, R.color.scenario_object), 6, true, true)
        // Text sizes for ruler labels, coordinates and the scenario object.
        mCameraPaint.textSize = 40f
        // Coordinate labels and the scenario object use larger text than the 40 px ruler labels.
        mCoordPaint.textSize = 60f
        mScenarioPaint.textSize = 60f
        // Hands the lens position to the calculator before the first layout, so setters called
        // early already have one.
        mTiltCalculator.setLensPos(mLensPos)
        mCameraIcon = BitmapFactory.decodeResource(resources, R.drawable.camera)
    }


    /**
     * Builds a fill-style Paint with the given colour and stroke width in pixels.
     */
    private fun createPaint(color: Int, strokeWidth: Int, antiAlias: Boolean, dither: Boolean): Paint {
        val p = Paint()
        p.color = color
        p.strokeWidth = strokeWidth.toFloat()
        p.isAntiAlias = antiAlias
        p.isDither = dither
        return p
    }

    /**
     * Rig origin: world (0, [SCREEN_HEIGHT_MM] / 2); see `drawCamera`.
     */
    private fun initCamera() {
        // A new PointF replaces the old one, so setLensPos is called again to hand the new
        // instance to the calculator.
        mLensPos = PointF()
        mLensPos.set(0f, SCREEN_HEIGHT_MM / 2f)
        mTiltCalculator.setLensPos(mLensPos)
    }

    /**
     * Builds sample points in world mm, truncated to Int. There are 10,000 on the vertical axis
     * (−5,000,000 to 5,000,000 in 1,000 mm steps, without 0) and 10,001 on the horizontal axis (0
     * to 10,000,000). They are handed to PinchAndZoom together with the scale limits. Float steps
     * of 1,000 stay exact at these magnitudes because floats hold every integer below 2^24
     * exactly.
     */
    private fun initPinchAndZoom() {
        val points = ArrayList<Point>()
        // Samples along the vertical axis through the lens, skipping the lens itself.
        var yOffset = -VERT_EXTENT_MM.toFloat()
        while (yOffset <= VERT_EXTENT_MM.toFloat()) {
            val y = mLensPos.y + yOffset
            if (yOffset != 0f) {
                points.add(Point(0, y.toInt()))
            }
            yOffset += MAP_SAMPLE_STEP_MM
        }
        // Samples along the horizontal axis in front of the lens.
        var xOffset = 0f
        while (xOffset <= HORIZONTAL_EXTENT_MM.toFloat()) {
            points.add(Point((LEFT_MARGIN + xOffset).toInt(), mLensPos.y.toInt()))
            xOffset += MAP_SAMPLE_STEP_MM
        }

        // Scale is limited to 0.008–16 and starts at 8. The zoom origin is the lens point at
        // LEFT_MARGIN. The IRotation object lets PinchAndZoom query the rotation centre and camera
        // angle whenever it needs them.
        val pinchAndZoom = PinchAndZoom(
                points.toTypedArray(),
                MIN_SCALE,
                MAX_SCALE,
                DEFAULT_SCALE,
                Point(LEFT_MARGIN, mLensPos.y.toInt()),
                Point(10, 50),
                object : IRotation {
                    // Evaluated on every call, so it follows later zooming, panning and
                    // camera-angle changes instead of a snapshot.
                    override fun getRotationCenter(): PointF = this@CameraView.getRotationCenter()
                    override fun getCameraAngle(): Double = mCameraAngle
                }
        , ZOOM_REFERENCE_WIDTH_MM)

        // One object fills both roles. Because mScreenHandler is now non-null, later onSizeChanged
        // calls skip re-creation, and the view starts in pinch-and-zoom mode.
        mPinchAndZoom = pinchAndZoom
        mScreenHandler = pinchAndZoom

        // The focal-plane calculator is built on the same PinchAndZoom, so both handlers share one
        // world-to-screen mapping; FocalPlainCallback links it back to this view.
        val focalPlainCalculator =
                FocalPlainCalculator(pinchAndZoom, FocalPlainCallback())

        mFocalPlainCalculator = focalPlainCalculator

    }

    // called by the focalPlainCalculator when no. 2 point is called
    fun set2Points(point1: PointF, point2: PointF) {
        // Stored so onDraw and setFocalPlaneFromScheimpflugAndTouchPoint can reuse them.
        mTouchPoint1 = point1
        mTouchPoint2 = point2
        // Inputs are world mm. Subtracting the lens Y makes heights relative to the lens axis; X
        // needs no shift because the lens sits at X = 0.
        val x1 = point1.x
        val y1 = point1.y - mLensPos.y
        val x2 = point2.x
        val y2 = point2.y - mLensPos.y

        // The new Scheimpflug height is read where the line through both points crosses the
        // current Scheimpflug X. Example: points (1000, 200) and (2000, 100) relative to the lens
        // with x0 = −50 give 2050 × 100 / 1000 + 100 = 305 mm.
        val x0 = sfp().x

        val dx = x2 - x1
        // Both points share one X, so the line is vertical and has no single height at x0; only a
        // redraw happens.
        if (abs(dx) < GEOMETRY_EPSILON) {
            invalidate()
            return
        }
        // Height, relative to the lens, of the line through both points at the Scheimpflug X.
        val newScheimpflug = (x2 - x0) * (y1 - y2) / dx + y2
        // abs of NaN or infinity fails this comparison, so a non-finite result skips the updates
        // and only redraws.
        if (abs(newScheimpflug) <= Float.MAX_VALUE) {
            // set the scheimpflug point
            mViewInterface?.setScheimpflug(newScheimpflug.toDouble())
            // set the angle of the lens relative to the sensor
            mViewInterface?.setLensAngle(mLensAngle)
            // mLensAngle is read after setScheimpflug returns, so any change the callback makes is
            // what gets reported here. On failure the old focus distance stays, but the
            // Scheimpflug value has already been sent.
            if (!calculateFocusDistanceFromScheimpflugPointAndOtherPoint(x0, newScheimpflug, x2, y2)) {
                invalidate()
                return
            }
            if (!canRecalculateTilt()) {
                invalidate()
                return
            }
            // The recalculation runs before the redraw is queued and before the new focus distance
            // is reported.
            mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
            invalidate()
            mViewInterface?.setFocusDistance(mFocusDistance)
            return
        }
        invalidate()
    }

    /**
     * Maps world mm through PinchAndZoom, then rotates by the camera angle about the lens's screen
     * position. It needs mPinchAndZoom, so calling it before the first layout throws.
     */
    fun touchPointmm2Screen(touchPointMm: PointF): PointF {
        val rotationCenter = getRotationCenter()
        val ret = PointF(0f, 0f)
        val xScreen = mPinchAndZoom.mm2ScreenX(touchPointMm.x)
        val yScreen = mPinchAndZoom.mm2ScreenY(touchPointMm.y)
        return Rotation.rotate(rotationCenter, mCameraAngle, xScreen, yScreen, ret)
    }

    /**
     * The inverse of touchPointmm2Screen for the scaling step only.
     */
    fun touchPointScreen2mm(touchPointScreen: PointF): PointF {

        // No rotation is undone here. FocalPlainCallback.negativeAdjustment rotates by
        // -mCameraAngle for that step.
        val xMm = mPinchAndZoom.screen2mmX(touchPointScreen.x)
        val yMm = mPinchAndZoom.screen2mmY(touchPointScreen.y)
        return PointF(xMm, yMm)
    }

    /**
     * Returns to zoom and pan mode. It clears stored points in both handlers, makes PinchAndZoom
     * current and re-enables touches left of the lens.
     */
    fun activatePinchAndZoom() {
        if (!isPinchAndZoomReady) {
            return
        }

        mNoOfPoints = 0
        mTouchPoint1 = null
        mTouchPoint2 = null
        mFocalPlainCalculator.setNoOfPoints(mNoOfPoints)
        mFocalPlainCalculator.resetTouchPoints()
        mPinchAndZoom.resetTouchPoints()
        mScreenHandler = mPinchAndZoom
        invalidate()
        allowScheimpflug = true

    }

    /**
     * Routes touches right of the lens to the focal-plane calculator and collects noOfPoints taps.
     */
    fun activateFocalPlaneCalculator(noOfPoints: Int) {
        if (!isPinchAndZoomReady) {
            return
        }
        mNoOfPoints = noOfPoints
        mScreenHandler = mFocalPlainCalculator
        mFocalPlainCalculator.resetTouchPoints()
        mScreenHandler?.setNoOfPoints(noOfPoints)
        // reset both points of 2 pointer
        mTouchPoint1 = null // has to be null to show that the pointer was reset
        mTouchPoint2 = null
        // With two points, left-side Scheimpflug dragging is off. A touch left of the lens then
        // fails both branches of onTouchEvent and only triggers a redraw.
        allowScheimpflug = (mNoOfPoints != 2)
        invalidate()
    }

    /**
     * Gates the left-of-lens branch of onTouchEvent.
     */
    private var allowScheimpflug = true

    /**
     * The icon rectangle covers world X 0–330 mm and Y 5,300–5,700 mm, centred on the lens height.
     * It is mapped with rotation 0 because drawCamera rotates the canvas itself. min and max keep
     * the rectangle ordered even if the mapping flips an axis.
     */
    private fun cameraIconDestRect(): RectF {
        val topLeft = mm2ScreenXY(0.0, ((SCREEN_HEIGHT_MM.toFloat() - mCameraHeight) / 2f).toDouble(), 0.0)
        val bottomRight = mm2ScreenXY(
                (mCameraWidth + mLensLength + mLensLength).toDouble(),
                ((mCameraHeight + SCREEN_HEIGHT_MM.toFloat()) / 2f).toDouble(),
                0.0
        )
        return RectF(
                min(topLeft.x, bottomRight.x),
                min(topLeft.y, bottomRight.y),
                max(topLeft.x, bottomRight.x),
                max(topLeft.y, bottomRight.y)
        )
    }

    /**
     * After recalculating, the Scheimpflug distance is the Scheimpflug point's Y relative to the
     * lens.
     */
    fun setFocalLength(focalLength: Double) {
        mFocalLength = focalLength
        mTiltCalculator.setLensLength(focalLength)
        mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
        val point = mTiltCalculator.scheimFlugPoint
        mScheimflugDistance = point.y.toDouble() - mLensPos.y
        // With an untilted lens the planes are parallel, so the distance becomes
        // Constants.INFINITY and the point's Y is set to 1e11 mm. Only exactly 0.0 takes this
        // path.
        if (mLensAngle == 0.0) {
            mScheimflugDistance = Constants.INFINITY
            point.y = 1.0e11f
        }
    }

    /**
     * mDepthOfField is shared with mTiltCalculator, so the recalculation below picks up the new
     * value.
     */
    fun setCircleOfConfusion(coc: Double) {
        mDepthOfField.setCircleOfConfusion(coc)
        mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
    }

    /**
     * The calculator turns the distance into a lens angle, which is copied back before
     * recalculating, so the planes follow the new angle.
     */
    fun setScheimFlugDistance(distance: Double) {
        mScheimflugDistance = distance
        mTiltCalculator.setScheimFlugDistance(distance.toFloat())
        mLensAngle = mTiltCalculator.lensAngle
        mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
    }

    /**
     * Asks the calculator for the angle matching a distance without changing any state here.
     */
    fun calculateAngle(distance: Double): Double {
        return mTiltCalculator.calculateLensAngle(distance)
    }

    fun getScheimFlugPoint(): PointF {
        return mTiltCalculator.scheimFlugPoint
    }

    fun getScheimFlugDistance(): Double {

        return mScheimflugDistance
    }

    /**
     * Same flow as setFocalLength: recalculate, derive the distance from the Scheimpflug point,
     * and use infinity for exactly 0.0.
     */
    fun setLensAngle(angle: Double) {
        mLensAngle = angle
        mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
        val point = mTiltCalculator.scheimFlugPoint
        mScheimflugDistance = point.y.toDouble() - mLensPos.y
        if (angle == 0.0) {
            mScheimflugDistance = Constants.INFINITY
            point.y = 1.0e11f
        }
    }

    fun getLensAngle(): Double {

        return mLensAngle
    }

    fun getFocusDistance(): Double {

        return mFocusDistance
    }

    fun getLensShift(): Double {

        return mShift
    }

    /**
     * Only drawFOV reads the shift. Nothing is recalculated or redrawn here.
     */
    fun setLensShift(shift: Double) {
        mShift = shift
    }

    /**
     * Affects the next rotation, mapping and calculate call; no recalculation or redraw happens
     * here.
     */
    fun setCameraAngle(value: Double) {

        mCameraAngle = value
    }

    fun getCameraAngle(): Double {

        return mCameraAngle
    }

    fun getAperture(): Double {

        return mAperture
    }

    /**
     * Recalculates immediately. A positive value also unblocks canRecalculateTilt for tap-driven
     * updates.
     */
    fun setAperture(aperture: Double) {
        mAperture = aperture
        mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
    }

    fun setFocusDistance(focusDistance: Double) {
        mFocusDistance = focusDistance
        mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
    }

    /**
     * initCamera runs on every size change. initPinchAndZoom runs only once, while mScreenHandler
     * is still null. The size is then forwarded to whichever handler is current.
     */
    override fun onSizeChanged(aWidth: Int, aHeight: Int, aOldWidth: Int, aOldHeight: Int) {
        isReadyToDraw = true
        mViewWidth = aWidth
        mViewHeight = aHeight
        initCamera()
        if (mScreenHandler == null) {
            initPinchAndZoom()
        }
        mScreenHandler?.onSizeChanged(aWidth, aHeight, aOldWidth, aOldHeight)
    }

    /**
     * Touches are classified in the unrotated frame relative to the lens's screen X. On the left
     * side they can drag the Scheimpflug point or go to the UI callback; on the right side they go
     * to the current handler. Nearly every path returns true so the gesture keeps arriving; false
     * comes only from the left branch when nothing consumed it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        val action = event.action
        val x = event.x
        val y = event.y

        val ret = PointF()
        val c = getRotationCenter()

        // Undoing the camera rotation about the lens makes xS ≤ c.x mean "behind the lens plane"
        // at any angle; with angle 0 the point is unchanged.
        Rotation.rotate(c, -mCameraAngle, x, y, ret)
        val xS = ret.x
        val yS = ret.y
        if (xS <= c.x && allowScheimpflug) {
            // always to the left of the plane

            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // A fresh press left of the lens in pinch mode discards focal-plane points
                    // left from earlier.
                    if (mScreenHandler is PinchAndZoom && isFocalPlainCalculatorReady) {
                        mFocalPlainCalculator.resetTouchPoints()
                    }
                    mTouchPoint = PointF(xS, yS)
                }
                MotionEvent.ACTION_MOVE -> {
                    mTouchPoint?.set(xS, yS)
                }
                MotionEvent.ACTION_UP -> {
                    mTouchPoint = null
                }
            }
            // A value of 2 has no branch here and falls through to return false.
            when (mNoOfPoints) {
                0 -> {
                    if (mViewInterface?.touchEvent(event) == true) {
                        invalidate()
                        return true
                    }
                }
                // Once the first point exists, vertical finger movement drives the Scheimpflug
                // distance; before that, the event goes to the callback.
                1 ->
                    if (mTouchPoint1 != null) {
                        mTouchPoint?.let {
                            setScheimpflugDistance(it.y)
                        }
                        return true
                    } else {
                        if (mViewInterface?.touchEvent(event) == true) {
                            invalidate()
                            return true
                        }
                    }
            }
            return false
        }
        val handler = mScreenHandler
        // Touches right of the lens go to the current handler with the rotation centre and angle,
        // so it can undo the rotation itself.
        if (handler != null && xS > c.x && handler.touchEvent(event, c, mCameraAngle)) { // to the right of the plane
            invalidate()
            return true
        }
        // Returning true here keeps the view receiving the rest of an unconsumed gesture.
        invalidate()
        return true
    }

    fun setScheimpflugDistance(distY: Float) {

        // Converts the screen Y to world mm and makes it relative to the lens. With the lens at
        // 5,500 mm, a finger mapping to 6,500 mm gives 1,000 mm. It needs mScreenHandler and
        // throws before the first layout.
        val deltaY = (screen2mmY(distY) - lensPos.y).toDouble()
        mViewInterface?.setScheimpflugFromTouch(deltaY)

    }

    /**
     * Recomputes focus after the Scheimpflug point moves, keeping the stored first tap in the
     * focal plane. && short-circuits, so calculate runs only when both checks succeed. The new
     * focus distance is not reported to the callback.
     */
    fun setFocalPlaneFromScheimpflugAndTouchPoint() {
        val touchPoint1 = mTouchPoint1
        if (touchPoint1 != null &&
                calculateFocusDistanceFromScheimpflugPointAndOtherPoint(
                        sfp().x, sfp().y - mLensPos.y, touchPoint1.x, touchPoint1.y - mLensPos.y
                ) &&
                canRecalculateTilt()) {
            mTiltCalculator.calculate(mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle)
        }
        invalidate()
    }

    /**
     * Finds the focus distance for the focal plane through the Scheimpflug point and another
     * point, both with Y relative to the lens. The plane's angle a2p and the lens tilt a1 give the
     * image distance v' = f / (cos a1 − sin a1 / tan a2p); the thin-lens equation then gives u = 1
     * / (1/f − 1/v'). Example: f = 90, tilt 5°, points (0, 1000) and (2000, −1000) give tan a2p =
     * 2, v' ≈ 94.48 and u ≈ 1,900 mm. With zero tilt v' = f, so inv is 0 and the method returns
     * false.
     */
    private fun calculateFocusDistanceFromScheimpflugPointAndOtherPoint(
            sfpX: Float, sfpY: Float, otherX: Float, otherY: Float
    ): Boolean {
        // Equal heights would divide by zero in the atan argument.
        if (abs(sfpY - otherY) < GEOMETRY_EPSILON) return false
        val a1r = toRadians(mLensAngle)
        val a2p = (-atan(((sfpX - otherX) / (sfpY - otherY)).toDouble()))
        val tanA2p = tan(a2p)
        // Both points share one X; the sin/tan term below would divide by zero.
        if (abs(tanA2p) < GEOMETRY_EPSILON) return false
        if (mFocalLength <= 0.0 || abs(mFocalLength) > Double.MAX_VALUE) return false
        val r = cos(a1r) - sin(a1r) / tanA2p
        if (abs(r) < GEOMETRY_EPSILON) return false
        val vPrime = mFocalLength / r
        if (abs(vPrime) > Double.MAX_VALUE || abs(vPrime) < GEOMETRY_EPSILON) return false
        val inv = 1.0 / mFocalLength - 1.0 / vPrime
        if (abs(inv) < GEOMETRY_EPSILON) return false
        val out = 1.0 / inv
        if (abs(out) > Double.MAX_VALUE) return false
        // Written only when every step succeeded; otherwise the previous value stays.
        mFocusDistance = out
        return true
    }

    /**
     * Guards calculate against a non-positive focal length or aperture, infinite inputs and a
     * focus distance within 1e-6 mm of zero.
     */
    private fun canRecalculateTilt(): Boolean {
        if (mFocalLength <= 0.0 || abs(mFocalLength) > Double.MAX_VALUE) return false
        if (mAperture <= 0.0 || abs(mAperture) > Double.MAX_VALUE) return false
        if (abs(mFocusDistance) > Double.MAX_VALUE || abs(mFocusDistance) <= GEOMETRY_EPSILON) return false
        if (abs(mLensAngle) > Double.MAX_VALUE) return false
        if (abs(mCameraAngle) > Double.MAX_VALUE) return false
        return true
    }

    /**
     * Bridge that lets FocalPlainCalculator convert and rotate points and report taps back into
     * this view.
     */
    private inner class FocalPlainCallback : IFocalPlain {
        /**
         * Rotates by the camera angle about the lens's screen point; the same PointF is passed as
         * both input and output argument.
         */
        override fun positiveAdjustment(point: PointF): PointF {
            return Rotation.rotate(
                getRotationCenter(),
                mCameraAngle,
                point.x,
                point.y,
                point
            )
        }

        /**
         * Rotates by the negative camera angle; this is the step touchPointScreen2mm leaves out.
         */
        override fun negativeAdjustment(point: PointF): PointF {
            return Rotation.rotate(
                getRotationCenter(),
                -mCameraAngle,
                point.x,
                point.y,
                point
            )
        }

        override fun touchPointmm2Screen(touchPointMm: PointF): PointF =
            this@CameraView.touchPointmm2Screen(touchPointMm)

        override fun touchPointScreen2mm(touchPointScreen: PointF): PointF =
            this@CameraView.touchPointScreen2mm(touchPointScreen)

        /**
         * Stores the tap and derives the focus distance from it. The untilted case uses the X gap
         * directly, because the general formula fails at zero tilt. Example: Scheimpflug X 0 and a
         * tap at X 3,000 give 3,000 mm.
         */
        override fun setOnePoint(point: PointF) {
            mTouchPoint1 = point
            val allOk: Boolean
            if (mLensAngle == 0.0) {
                // Untilted lens: the focus distance is the X distance from the Scheimpflug point to the tap.
                val d = (point.x - sfp().x).toDouble()
                val finite = abs(d) <= Double.MAX_VALUE
                allOk = finite
                if (finite) {
                    mFocusDistance = d
                }
            } else {
                val scheimpflugPoint = sfp()
                val x0 = scheimpflugPoint.x
                val y0 = scheimpflugPoint.y - mLensPos.y
                allOk = calculateFocusDistanceFromScheimpflugPointAndOtherPoint(
                    x0, y0, point.x, point.y - mLensPos.y
                )
            }
            // On failure the previous focus distance stays and only a redraw happens.
            if (!allOk) {
                invalidate()
                return
            }
            if (canRecalculateTilt()) {
                mTiltCalculator.calculate(
                    mFocalLength, mAperture, mFocusDistance, mLensAngle, mCameraAngle
                )
            }
            // Reported even when canRecalculateTilt blocked the recalculation.
            mViewInterface?.setFocusDistance(getFocusDistance())
            invalidate()
        }

        override fun setTwoPoints(point1: PointF, point2: PointF) {
            set2Points(point1, point2)
        }

    }

    /** Zooms so that 7/6 of [distanceMm] (clamped to 5 m … 10 km) fits horizontally. */
    fun fitToDistance(distanceMm: Double) {
        // Examples: 12,000 mm gives a 14,000 mm span, 1,000 mm is raised to 5,000, and 2e7 mm is
        // cut to 1e7.
        if (!isPinchAndZoomReady) return
        val span = (distanceMm * 7.0 / 6.0).coerceIn(5000.0, 1e7)
        mPinchAndZoom.fitHorizontalSpan(span.toFloat(), 0f)
        invalidate()
    }

    /** Scheimpflug point from [TiltCalculator2.scheimFlugPoint]. */
    private fun sfp(): PointF = mTiltCalculator.scheimFlugPoint

    private fun drawCamera(aCanvas: Canvas) {
        // The rectangle is computed without rotation; the canvas rotation below turns it about the
        // lens's screen position.
        val dest = cameraIconDestRect()
        val c = getRotationCenter()
        // save and restore keep the rotation from affecting the rulers and planes drawn
        // afterwards.
        aCanvas.save()
        aCanvas.rotate(mCameraAngle.toFloat(), c.x, c.y)
        val bitmap = mCameraIcon
        if (bitmap != null) {
            aCanvas.drawBitmap(bitmap, null, dest, mCameraIconPaint)
        } else {
            aCanvas.drawRect(dest, mCameraPaint)
        }
        aCanvas.restore()
    }

    /**
     * Forwards to [drawClippedPlaneLine].
     */
    private fun projectLine(
            aCanvas: Canvas, xPinch: Float, yPinchLens: Float, screenX: Float, screenY: Float, paint: Paint
    ) {
        // Kept only as a pass-through with the same argument order.
        drawClippedPlaneLine(aCanvas, xPinch, yPinchLens, screenX, screenY, paint)
    }

    private fun drawFocalPlaneLine(
            aCanvas: Canvas,
            lensX: Double,
            oriY: Double,
            tpX: Double,
            tpY: Double,
            paint: Paint,
    ) {
        // Direction from the Scheimpflug point, passed as lensX and oriY, to the plane's point, in
        // world mm.
        val dx = tpX - lensX
        val dy = tpY - oriY
        if (abs(dx) < 1e-9 && abs(dy) < 1e-9) return
        val len = hypot(dx, dy).coerceAtLeast(1e-9)
        val u = 1e8 / len
        val ex = dx * u
        val ey = dy * u
        val pX0 = lensX - ex
        val pY0 = oriY - ey
        val pX1 = lensX + ex
        val pY1 = oriY + ey
        // Clips in world space first, so only the part at X ≥ 0, in front of the lens, is
        // projected.
        val clipped = clipWorldSegmentToCameraPlane(pX0, pY0, pX1, pY1) ?: return
        val s0 = mm2ScreenXY(clipped[0], clipped[1], mCameraAngle)
        val s1 = mm2ScreenXY(clipped[2], clipped[3], mCameraAngle)
        // FloatArray supports componentN, so the four clipped coordinates destructure directly.
        val (cx0, cy0, cx1, cy1) = clipLineToView(s0.x, s0.y, s1.x, s1.y) ?: return
        aCanvas.drawLine(cx0, cy0, cx1, cy1, paint)
    }

    /** Keeps only the part of a world segment that lies on the camera plane side (+X). */
    private fun clipWorldSegmentToCameraPlane(
            x0: Double,
            y0: Double,
            x1: Double,
            y1: Double
    ): DoubleArray? {
        // Moves the endpoint behind X = 0 onto X = 0 along the segment. Example: (−100, 0) to
        // (100, 50) gives t = 0.5, so the start becomes (0, 25).
        var lx0 = x0
        var ly0 = y0
        var lx1 = x1
        var ly1 = y1

        // A segment entirely behind the lens plane returns null.
        if (lx0 < 0.0 && lx1 < 0.0) return null

        if (lx0 < 0.0) {
            val t = (0.0 - lx0) / (lx1 - lx0)
            ly0 += t * (ly1 - ly0)
            lx0 = 0.0
        } else if (lx1 < 0.0) {
            val t = (0.0 - lx1) / (lx0 - lx1)
            ly1 += t * (ly0 - ly1)
            lx1 = 0.0
        }
        return doubleArrayOf(lx0, ly0, lx1, ly1)
    }

    /**
     * Draws the whole infinite line through two screen points. It extends both ways by more than
     * any view or input coordinate, so the extended segment crosses the entire view before
     * clipping to the view and then to the front side.
     */
    private fun drawClippedPlaneLine(
        aCanvas: Canvas,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        paint: Paint
    ) {
        val dx = x1 - x0
        val dy = y1 - y0
        if (abs(dx) < 1e-6f && abs(dy) < 1e-6f) return
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1e-6f)
        // Adding the view diagonal makes the extension reach past every edge even when the inputs
        // lie far off screen.
        val viewDiag = hypot(mViewWidth.toDouble(), mViewHeight.toDouble()).toFloat()
        val maxCoord = maxOf(
            abs(x0), abs(y0), abs(x1), abs(y1),
            mViewWidth.toFloat(), mViewHeight.toFloat()
        ) + viewDiag
        val u = maxCoord / len
        val ex = dx * u
        val ey = dy * u
        val clipped = clipLineToView(
            x0 - ex, y0 - ey, x0 + ex, y0 + ey
        ) ?: return
        val q = clipSegmentInFrontOfCamera(
            clipped[0], clipped[1], clipped[2], clipped[3]
        ) ?: return
        aCanvas.drawLine(q[0], q[1], q[2], q[3], paint)
    }

    /** Ray from (x0, y0) through (x1, y1), clipped to the view and to the side in front of the camera. */
    private fun drawRay(
        aCanvas: Canvas,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        paint: Paint
    ) {
        // Unlike drawClippedPlaneLine, this extends only forward from (x0, y0), so the ray starts
        // at its origin.
        val dx = x1 - x0
        val dy = y1 - y0
        if (abs(dx) < 1e-6f && abs(dy) < 1e-6f) return
        val viewDiag = hypot(mViewWidth.toDouble(), mViewHeight.toDouble()).toFloat()
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1e-6f)
        val maxCoord = maxOf(
            abs(x0), abs(y0), abs(x1), abs(y1),
            viewDiag
        ) + viewDiag
        val u = maxCoord / len
        val ex = dx * u
        val ey = dy * u
        // The start point is kept as given, so the ray is drawn from its apex outward.
        val clipped = clipLineToView(x0, y0, x0 + ex, y0 + ey) ?: return
        val q = clipSegmentInFrontOfCamera(
            clipped[0], clipped[1], clipped[2], clipped[3]
        ) ?: return
        aCanvas.drawLine(q[0], q[1], q[2], q[3], paint)
    }

    /**
     * Clips only to the view, since this line runs along the lens plane itself.
     */
    private fun drawVerticalAxisLine(
        aCanvas: Canvas,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        paint: Paint
    ) {
        val clipped = clipLineToView(x0, y0, x1, y1) ?: return
        aCanvas.drawLine(clipped[0], clipped[1], clipped[2], clipped[3], paint)
    }

    /** Horizontal ruler: only the part at world X ≥ 0 is drawn. */
    private fun drawHorizontalAxisInFront(
        aCanvas: Canvas,
        yW: Float,
        xFromW: Float,
        xToW: Float,
        paint: Paint
    ) {
        // Clamping both ends to X ≥ 0 drops anything behind the lens; a range entirely at X ≤ 0
        // draws nothing.
        val xs0 = maxOf(xFromW, 0f)
        val xs1 = maxOf(xToW, 0f)
        if (xs1 <= xs0) return
        // Mapped with rotation 0, so this ruler stays level on screen while the camera turns. The
        // front-side clip below still follows the rotated lens plane.
        val a = mm2ScreenXY(xs0.toDouble(), yW.toDouble(), 0.0)
        val b = mm2ScreenXY(xs1.toDouble(), yW.toDouble(), 0.0)
        val clipped = clipLineToView(a.x, a.y, b.x, b.y) ?: return
        val q = clipSegmentInFrontOfCamera(
            clipped[0], clipped[1], clipped[2], clipped[3]
        ) ?: return
        aCanvas.drawLine(q[0], q[1], q[2], q[3], paint)
    }

    /**
     * Keeps only the part of a screen segment on the front side of the lens plane, i.e. the
     * camera's vertical axis through the lens after rotation.
     */
    private fun clipSegmentInFrontOfCamera(
        sx0: Float,
        sy0: Float,
        sx1: Float,
        sy1: Float
    ): FloatArray? {
        // The result is the clipped segment in screen pixels, or null when nothing lies in front.
        var nx0 = sx0
        var ny0 = sy0
        var nx1 = sx1
        var ny1 = sy1
        // The lens plane is defined by world points 1,000 mm above and below the lens, and the
        // front by a point 10,000 mm ahead, all mapped with the camera rotation.
        val axisStart = mm2ScreenXY(0.0, mLensPos.y - 1000.0, mCameraAngle)
        val axisEnd = mm2ScreenXY(0.0, mLensPos.y + 1000.0, mCameraAngle)
        val ahead = mm2ScreenXY(10000.0, mLensPos.y.toDouble(), mCameraAngle)
        val axisDx = axisEnd.x - axisStart.x
        val axisDy = axisEnd.y - axisStart.y
        if (abs(axisDx) < 1e-6f && abs(axisDy) < 1e-6f) return null

        // Signed side of a point relative to the lens plane on screen.
        fun side(px: Float, py: Float): Float =
            axisDx * (py - axisStart.y) - axisDy * (px - axisStart.x)

        // The sign of the ahead point's side decides which sign counts as in front, so the test
        // works at any rotation.
        val aheadSide = side(ahead.x, ahead.y)
        // When the ahead point lies almost on the axis, the side test is unusable, so the method
        // falls back to clipping at the lens's screen X.
        if (abs(aheadSide) < 0.0001f) {
            val minVx = mm2ScreenX(0.0)
            if (sx0 < minVx && sx1 < minVx) return null
            if (sx0 < minVx) {
                nx0 = minVx
                ny0 = (minVx - sx0) / (sx1 - sx0) * (sy1 - sy0) + sy0
            } else if (sx1 < minVx) {
                nx1 = minVx
                ny1 = (minVx - sx1) / (sx0 - sx1) * (sy0 - sy1) + sy1
            }
            return floatArrayOf(nx0, ny0, nx1, ny1)
        }
        val sign = if (aheadSide > 0f) 1f else -1f
        val side0 = side(sx0, sy0) * sign
        val side1 = side(sx1, sy1) * sign
        // Both ends behind returns null; both in front returns the segment unchanged.
        if (side0 < 0f && side1 < 0f) return null
        if (side0 >= 0f && side1 >= 0f) return floatArrayOf(sx0, sy0, sx1, sy1)
        val dx = sx1 - sx0
        val dy = sy1 - sy0
        val rawSide0 = side(sx0, sy0)
        val denom = rawSide0 - side(sx1, sy1)
        if (abs(denom) < 1e-8f) return null
        // Fraction along the segment where the side changes sign. Example: sides −2 and 6 give t =
        // −2 / −8 = 0.25, and the rear end is replaced by that crossing.
        val t = rawSide0 / denom
        val ix = dx * t + sx0
        val iy = sy0 + t * dy
        if (side0 < 0f) {
            return floatArrayOf(ix, iy, sx1, sy1)
        }
        return floatArrayOf(sx0, sy0, ix, iy)
    }

    /**
     * Cohen–Sutherland clipping to the view rectangle. Outcode bits are 1 left, 2 right, 4 above y
     * = 0 and 8 below the view height.
     */
    private fun clipLineToView(
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float
    ): FloatArray? {
        val minX = 0f
        val minY = 0f
        val maxX = mViewWidth.toFloat()
        val maxY = mViewHeight.toFloat()
        var x0c = x0
        var y0c = y0
        var x1c = x1
        var y1c = y1
        var code0 = outCode(minX, maxX, minY, maxY, x0c, y0c)
        var code1 = outCode(minX, maxX, minY, maxY, x1c, y1c)
        // Each round moves one endpoint onto a border. If the ends are not settled after 8 rounds,
        // the method returns null and nothing is drawn.
        repeat(8) {
            if ((code0 or code1) == 0) {
                return floatArrayOf(x0c, y0c, x1c, y1c)
            }
            // Both ends sharing an outside bit means the segment lies entirely on that outer side.
            if ((code0 and code1) != 0) return null
            val code = if (code0 != 0) code0 else code1
            val x: Float
            val y: Float
            when {
                (code and 8) != 0 -> {
                    x = x0c + (x1c - x0c) * (maxY - y0c) / (y1c - y0c)
                    y = maxY
                }
                (code and 4) != 0 -> {
                    x = x0c + (x1c - x0c) * (minY - y0c) / (y1c - y0c)
                    y = minY
                }
                (code and 2) != 0 -> {
                    y = y0c + (y1c - y0c) * (maxX - x0c) / (x1c - x0c)
                    x = maxX
                }
                else -> {
                    y = y0c + (y1c - y0c) * (minX - x0c) / (x1c - x0c)
                    x = minX
                }
            }
            if (code == code0) {
                x0c = x
                y0c = y
                code0 = outCode(minX, maxX, minY, maxY, x0c, y0c)
            } else {
                x1c = x
                y1c = y
                code1 = outCode(minX, maxX, minY, maxY, x1c, y1c)
            }
        }
        return null
    }

    private fun outCode(
        minX: Float,
        maxX: Float,
        minY: Float,
        maxY: Float,
        x: Float,
        y: Float
    ): Int {
        // Comparisons are strict, so points on an edge count as inside.
        var code = 0
        if (x < minX) code = code or 1
        else if (x > maxX) code = code or 2
        if (y < minY) code = code or 4
        else if (y > maxY) code = code or 8
        return code
    }

    /**
     * Orthogonal measurement rulers. Horizontal ground ruler at world Y = [mLensPos] line: ticks only along
     * world X ≥ 0.
     * Vertical ruler at world X = 0: ticks are clipped to the side in front of the camera.
     */
    private fun drawAxis(aCanvas: Canvas) {
        // Visible extents in world mm, at least 1, feed axisIncrementsMm.
        val visibleWmm = abs(screen2mmX(mViewWidth.toFloat()) - screen2mmX(0f)).coerceAtLeast(1f)
        val vyScreenTop = screen2mmY(0f)
        val vyScreenBot = screen2mmY(mViewHeight.toFloat())
        val visibleHmm = abs(vyScreenBot - vyScreenTop).coerceAtLeast(1f)

        val (xIncMajor, xIncMinor) = axisIncrementsMm(visibleWmm)
        val (yIncMajor, yIncMinor) = axisIncrementsMm(visibleHmm)

        // The vertical ruler line lies along the lens plane and spans the visible world Y range.
        val vertTopS = mm2ScreenXY(0.0, vyScreenTop.toDouble(), mCameraAngle)
        val vertBotS = mm2ScreenXY(0.0, vyScreenBot.toDouble(), mCameraAngle)
        drawVerticalAxisLine(
            aCanvas, vertTopS.x, vertTopS.y, vertBotS.x, vertBotS.y, mCameraPaint
        )

        // Vertical (depth) ruler
        val oY = mLensPos.y
        val vTop = minOf(vyScreenTop, vyScreenBot)
        val vBot = max(vyScreenTop, vyScreenBot)
        // Padding by a full visible height above and below keeps ticks covering the view when the
        // camera is rotated.
        val pad = visibleHmm
        val yiMaj = yIncMajor.toFloat()
        val minWy = vTop - pad - oY
        val maxWy = vBot + pad - oY
        // wy is relative to the lens, and ticks start at the first major multiple at or above
        // minWy.
        var wy = ceil((minWy / yiMaj).toDouble()).toFloat() * yiMaj
        while (wy <= maxWy + 0.001f) {
            // Skips the tick at the lens height itself.
            if (abs(wy) > 0.001f) {
                val yA = (oY + wy).toDouble()
                val a = mm2ScreenXY(0.0, yA, mCameraAngle)
                val b = mm2ScreenXY(50.0, yA, mCameraAngle)
                val seg = clipSegmentInFrontOfCamera(a.x, a.y, b.x, b.y)
                if (seg != null) {
                    aCanvas.drawLine(seg[0], seg[1], seg[2], seg[3], mCameraPaint)
                    // The label negates wy: a tick at wy = −2,000 is labelled 2.
                    val txt = formatAxisLabel(-wy)
                    aCanvas.drawText(txt, seg[2], seg[3] + 20f, mCameraPaint)
                }
            }
            wy += yiMaj
        }
        if (yIncMinor != 0) {
            val yiMin = yIncMinor.toFloat()
            var wyM = ceil((minWy / yiMin).toDouble()).toFloat() * yiMin
            while (wyM <= maxWy + 0.001f) {
                // Skips minor positions that coincide with major ticks. Example: with major 1,000
                // and minor 200, 1,000 is skipped and 1,200 is drawn.
                if (abs(wyM) > 0.001f && abs(wyM % yiMaj) > 0.001f) {
                    val yA = (oY + wyM).toDouble()
                    val a = mm2ScreenXY(0.0, yA, mCameraAngle)
                    val b = mm2ScreenXY(25.0, yA, mCameraAngle)
                    val seg = clipSegmentInFrontOfCamera(a.x, a.y, b.x, b.y)
                    if (seg != null) {
                        aCanvas.drawLine(seg[0], seg[1], seg[2], seg[3], mCameraPaint)
                    }
                }
                wyM += yiMin
            }
        }

        // Horizontal (range) ruler
        val wxLeft = screen2mmX(0f)
        val wxRight = screen2mmX(mViewWidth.toFloat())
        val wHLeft = min(wxLeft, wxRight)
        val wHRight = max(wxLeft, wxRight)
        // The range extends by one visible width beyond each screen edge and is clamped to X ≥ 0.
        val fromX = max(0f, wHLeft - visibleWmm)
        val toX = max(0f, wHRight + visibleWmm)
        drawHorizontalAxisInFront(aCanvas, oY, fromX, toX, mCameraPaint)
        val xiMaj = xIncMajor.toFloat()
        // fromX is never negative, so truncation gives the largest major multiple at or below it.
        var wxTick = (fromX / xiMaj).toInt() * xiMaj
        if (wxTick < 0f) wxTick = 0f
        while (wxTick <= toX) {
            if (wxTick >= 0f) {
                // Ticks are mapped with rotation 0 and hang 50 px below the ruler, with the label
                // 30 px lower.
                val s = mm2ScreenXY((LEFT_MARGIN + wxTick).toDouble(), oY.toDouble(), 0.0)
                val y1 = s.y + 50f
                aCanvas.drawLine(s.x, s.y, s.x, y1, mCameraPaint)
                val txt = formatAxisLabel(wxTick)
                aCanvas.drawText(txt, s.x - 5f, y1 + 30f, mCameraPaint)
            }
            wxTick += xiMaj
        }
        if (xIncMinor != 0) {
            val xiMin = xIncMinor.toFloat()
            var wxMin = (fromX / xiMin).toInt() * xiMin
            if (wxMin < 0f) wxMin = 0f
            while (wxMin <= toX) {
                // Whole-mm Long modulus skips positions already drawn as major ticks.
                if (wxMin >= 0f && (wxMin.toLong() % xIncMajor.toLong()) != 0L) {
                    val s = mm2ScreenXY((LEFT_MARGIN + wxMin).toDouble(), oY.toDouble(), 0.0)
                    val y1 = s.y + 25f
                    aCanvas.drawLine(s.x, s.y, s.x, y1, mCameraPaint)
                }
                wxMin += xiMin
            }
        }
    }

    /** Major and minor tick spacing (mm) such that at most 14 major ticks span [visibleMm]. */
    private fun axisIncrementsMm(visibleMm: Float): Pair<Int, Int> {
        // Picks the smallest step that gives at most 14 major ticks. Example: 1,000,000 mm is 20
        // ticks at 50,000 but 10 at 100,000, so major is 100,000 and minor is 20,000.
        val steps = intArrayOf(
            200, 500, 1_000, 2_000, 5_000, 10_000, 20_000, 50_000,
            100_000, 200_000, 500_000, 1_000_000, 2_000_000, 5_000_000
        )
        // Past 5,000,000 × 14 mm no step fits, and the largest step is kept even with more than 14
        // ticks.
        var major = steps.last()
        for (s in steps) {
            if (visibleMm / s <= 14f) {
                major = s
                break
            }
        }
        // Examples: 9000 mm with major 1000 gives minor 500. 30,000 mm gives major 5000 and minor
        // 2500. A 200 or 500 major gets no minor ticks.
        val minor = when {
            visibleMm <= 6_000f && major == 1_000 -> 200
            visibleMm <= 10_000f && major == 1_000 -> 500
            major in 2_000..10_000 -> major / 2
            major > 10_000 -> major / 5
            else -> 0
        }
        return Pair(major, minor)
    }

    private fun formatAxisLabel(mm: Float): String {
        // Labels are in metres. Examples: 2,500,000 mm gives "2.5km", 150,000 gives "150", 3,000
        // gives "3" and 2,500 gives "2.5". String.format uses the default locale, so the decimal
        // separator may be a comma.
        val m = mm / 1000f
        return when {
            abs(m) >= 1000f -> String.format("%.1fkm", m / 1000f)
            abs(m) >= 100f -> String.format("%.0f", m)
            abs(m - m.toInt()) < 0.001f -> String.format("%.0f", m)
            else -> String.format("%.1f", m)
        }
    }

    private fun drawFOV(aCanvas: Canvas) {
        // Shift makes the field asymmetric. Example: sensor 24, f 17, shift 5 gives atan(17/17) =
        // 45° on one side and atan(7/17) ≈ 22.4° on the other; with shift 0 both sides are
        // atan(12/17) ≈ 35.2°.
        var hFOV = atan((mSensorSize / 2 + mShift) / mFocalLength)
        drawFOVLine(aCanvas, -hFOV)

        hFOV = atan((mSensorSize / 2 - mShift) / mFocalLength)
        drawFOVLine(aCanvas, hFOV)
    }

    private fun drawFOVLine(aCanvas: Canvas, angleRad: Double) {
        // The rays start one focal length in front of the lens and point 10,000,000 mm along the
        // angle; drawRay then extends them to the view edge.
        val oX = mLensPos.x + mFocalLength.toFloat()
        val oY = mLensPos.y
        val tX = (cos(angleRad) * HORIZONTAL_EXTENT_MM).toFloat()
        val tY = (sin(angleRad) * HORIZONTAL_EXTENT_MM).toFloat()

        val s0 = mm2ScreenXY(oX.toDouble(), oY.toDouble(), mCameraAngle)
        val s1 = mm2ScreenXY((tX + oX).toDouble(), (tY + oY).toDouble(), mCameraAngle)
        drawRay(aCanvas, s0.x, s0.y, s1.x, s1.y, mFOVPaint)
    }

    override fun onDraw(canvas: Canvas) {

        if (!isReadyToDraw) {
            return
        }

        // Drawing order sets layering: camera, rulers, field of view, planes, touch points, then
        // the scenario object.
        drawCamera(canvas)

        drawAxis(canvas)
        drawFOV(canvas)
        val near = mTiltCalculator.nearPoint
        val far = mTiltCalculator.farPoint
        val fd = mTiltCalculator.focusPoint

        // Exactly 0.0 means untilted: the planes are vertical lines at their X distances.
        if (mLensAngle == 0.0) {
            // Untilted lens: the near, focus and far planes are vertical lines at their distances.
            val paintNear = if (near.isInfinite()) mInfinityPaint else mNearPaint
            // Infinite focus uses the infinity colour. When only the far point is infinite, the
            // focus line uses the hyperfocal colour.
            val paintF = if (fd.isInfinite()) {
                mInfinityPaint
            } else {
                if (far.isInfinite()) { mHyperFocalPaint } else { mFocusPaint }
            }
            val paintFarLine = if (far.isInfinite()) { mInfinityPaint } else mFarPaint

            // World Y at the top and bottom screen edges, so the vertical plane lines span the
            // visible height before rotation.
            val topMmY = screen2mmY(0f)
            val bottomMmY = screen2mmY(mViewHeight.toFloat())
            // Planes behind the lens plane (X < 0) are not drawn; an infinite far point draws no
            // line.
            if (near.x >= 0f) {
                val topS = mm2ScreenXY(near.x.toDouble(), topMmY.toDouble(), mCameraAngle)
                val botS = mm2ScreenXY(near.x.toDouble(), bottomMmY.toDouble(), mCameraAngle)
                drawVerticalAxisLine(canvas, topS.x, topS.y, botS.x, botS.y, paintNear)
            }
            if (fd.x >= 0f) {
                val topS = mm2ScreenXY(fd.x.toDouble(), topMmY.toDouble(), mCameraAngle)
                val botS = mm2ScreenXY(fd.x.toDouble(), bottomMmY.toDouble(), mCameraAngle)
                drawVerticalAxisLine(canvas, topS.x, topS.y, botS.x, botS.y, paintF)
            }
            if (far.x >= 0f && !far.isInfinite()) {
                val topS = mm2ScreenXY(far.x.toDouble(), topMmY.toDouble(), mCameraAngle)
                val botS = mm2ScreenXY(far.x.toDouble(), bottomMmY.toDouble(), mCameraAngle)
                drawVerticalAxisLine(canvas, topS.x, topS.y, botS.x, botS.y, paintFarLine)
            }
        } else {
            // Tilted lens: the planes all pass through the Scheimpflug point.
            val sp = sfp()
            drawFocalPlaneLine(canvas, sp.x.toDouble(), sp.y.toDouble(), near.x.toDouble(), near.y.toDouble(), mNearPaint)
            drawFocalPlaneLine(
                canvas,
                sp.x.toDouble(),
                sp.y.toDouble(),
                fd.x.toDouble(),
                fd.y.toDouble(),
                mFocusPaint
            )
            drawFocalPlaneLine(canvas, sp.x.toDouble(), sp.y.toDouble(), far.x.toDouble(), far.y.toDouble(), mFarPaint)
        }
        // Touch points are drawn after the planes so they stay on top.
        mPinchAndZoom.drawTouchPoints(canvas, mLensPos, mTouchPaint, mCoordPaint)
        val scenarioObject = mScenarioCalculator
        if (scenarioObject != null)  {
            val top = scenarioObject.scenarioObjectTop
            val bottom = scenarioObject.scenarioObjectBottom
            // The scenario object's Y is relative to the lens, so the lens Y is added. It is drawn
            // only when its top lies in front of the lens.
            if (top != null && bottom != null && top.x >= 0f) {
                val bottomS = mm2ScreenXY(bottom.x.toDouble(), (bottom.y + mLensPos.y).toDouble(), mCameraAngle)
                val topS = mm2ScreenXY(top.x.toDouble(), (top.y + mLensPos.y).toDouble(), mCameraAngle)
                canvas.drawLine(bottomS.x, bottomS.y, topS.x, topS.y, mScenarioPaint)
                canvas.drawCircle(bottomS.x, bottomS.y, 8f, mScenarioPaint)
                canvas.drawCircle(topS.x, topS.y, 8f, mScenarioPaint)
            }
            // With a scenario object, focal-plane touch points share its colour.
            mFocalPlainCalculator.drawTouchPoints(canvas, mLensPos, mTouchPaint, mScenarioPaint)
        } else {
            mFocalPlainCalculator.drawTouchPoints(canvas, mLensPos, mTouchPaint, mCoordPaint)
        }

    }  // End of onDraw method

    /**
     * Converts a horizontal world distance in mm to a screen X coordinate.
     */
    fun mm2ScreenX(millimeters: Double): Float =
            mScreenHandler?.mm2ScreenX(millimeters.toFloat()) ?: ((mViewWidth * millimeters) / ZOOM_REFERENCE_WIDTH_MM).toFloat()


    /**
     * Float overload that widens both coordinates and delegates.
     */
    private fun mm2ScreenXY(mmX: Float, mmY: Float, rotation: Double): PointF =
            mm2ScreenXY(mmX.toDouble(), mmY.toDouble(), rotation)

    fun mm2ScreenXY(mmX: Double, mmY: Double, rotation: Double): PointF {

        // Before the handler exists, the mapping is plain proportional scaling with no rotation.
        // Example: a 1,080 px wide view puts 40,000 mm at 540 px.
        return if (mScreenHandler == null) {
            val x = ((mViewWidth * mmX) / ZOOM_REFERENCE_WIDTH_MM).toFloat()
            val y = ((mViewHeight * mmY) / SCREEN_HEIGHT_MM).toFloat()
            PointF(x, y)
        } else {
            val xS = mm2ScreenX(mmX)
            val yS = mm2ScreenY(mmY)
            val ret = PointF()
            // With a handler, the scaled point is rotated about the lens's screen position by the
            // given angle; rulers pass 0 to stay level.
            Rotation.rotate(getRotationCenter(), rotation, xS, yS, ret)
        }
    }

    /**
     * Converts a vertical world distance in mm to a screen Y coordinate.
     */
    fun mm2ScreenY(millimeters: Double): Float =
            mScreenHandler?.mm2ScreenY(millimeters.toFloat()) ?: ((mViewHeight * millimeters) / SCREEN_HEIGHT_MM).toFloat()

    /**
     * Method calculates distance in mm for given screen horizontal coordinate
     * @return distance in mm
     */
    fun screen2mmX(x: Float): Float = mScreenHandler!!.screen2mmX(x)

    /**
     * Method calculates distance in mm for given screen vertical coordinate
     * @return distance in mm
     */
    fun screen2mmY(y: Float): Float = mScreenHandler!!.screen2mmY(y)

    /**
     * Returns the same PointF the view and calculator use, so a caller that changes it moves the
     * lens.
     */
    val lensPos: PointF
        get() = mLensPos

    /** Rotation centre in screen space: the screen coordinates of the lens. */
    fun getRotationCenter(): PointF {
        // A new PointF on each call, recomputed from the current zoom and pan.
        return PointF(mm2ScreenX(0.0), mm2ScreenY(mLensPos.y.toDouble()))
    }

    // f = 1 / ( (1/v) + (1/u) )
    //
    // where f is focal length in mm
    // v is for "view distance" in mm
    // u = is for "focus distance" in mm

    companion object {
        // world coordinates in mm
        private const val HORIZONTAL_EXTENT_MM = 10_000_000
        /**
         * Sampled 5,000,000 mm above and below the lens in initPinchAndZoom.
         */
        private const val VERT_EXTENT_MM = 5_000_000
        /**
         * Added to horizontal world X for the zoom origin and ruler ticks; at zero it leaves them
         * unchanged.
         */
        private const val LEFT_MARGIN = 0
        /**
         * Spacing of PinchAndZoom's sample points: one every 1,000 mm.
         */
        private const val MAP_SAMPLE_STEP_MM = 1_000
        /** Reference horizontal span (mm) passed to [PinchAndZoom]. */
        private const val ZOOM_REFERENCE_WIDTH_MM = 80_000f
        /** Vertical extent (mm) used for the mapping before the screen handler exists. */
        private const val SCREEN_HEIGHT_MM = 11_000
        /**
         * Scale bounds and starting scale handed to PinchAndZoom.
         */
        private const val MIN_SCALE = 0.008f
        private const val MAX_SCALE = 16f
        private const val DEFAULT_SCALE = 8f
        /**
         * Threshold for near-zero denominators and distances in the focus and Scheimpflug
         * geometry.
         */
        private const val GEOMETRY_EPSILON = 1e-6
    }

}
