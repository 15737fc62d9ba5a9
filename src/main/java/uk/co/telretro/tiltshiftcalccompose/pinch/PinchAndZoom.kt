package uk.co.telretro.tiltshiftcalccompose.pinch

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent
import uk.co.telretro.tiltshiftcalccompose.geometry.Rotation
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class PinchAndZoom(
    private val mMap: Array<Point>,
    private val mMinScale: Float,
    private val mMaxScale: Float,
    defaultScale: Float,
    private val mMapPoint: Point?,
    private val mPercentageScreenPoint: Point?,
    private val mRotationCallback: IRotation,
    private val referenceWidthMm: Float = 80000f,
) : IScreenHandler {
    private enum class ETouchState {
        EIdle,
        ETouch,
        EPinch
    }

    // The display size.
    private var mViewWidth = 0
    private var mViewHeight = 0

    // The map size and ranges.
    private var mMapWidth = 0f
    private var mMapHeight = 0f
    private lateinit var mMinMapPoint: Point
    private lateinit var mMaxMapPoint: Point

    private val mCenter = PointF(0f, 0f)
    private val mOffset = PointF(0f, 0f)
    private var mScale = 2f
    private var mScaleAdjustment = 1f

    private val mLastTouch = PointF(0f, 0f)
    private val mLastTouchPos = PointF(0f, 0f)

    // Pre-allocate these to avoid per-frame allocations.
    private val mTempCenter = PointF(0f, 0f)
    private val mTempOffset = PointF(0f, 0f)
    private val mStartPoint = PointF(0f, 0f)

    private val mDefaultScale = defaultScale

    // Touch variables.
    private var mTouchState = ETouchState.EIdle
    private var mTouchPoint1: PointF? = null
    private var mTouchPoint2: PointF? = null
    private var mDistX = 0f
    private var mDistY = 0f
    private var mDistOld = 0f

    private val point1 = PointF(0f, 0f)
    private val point2 = PointF(0f, 0f)

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        mViewWidth = width
        mViewHeight = height
        initMap(width, height, mMap)
    }

    /**
     * Re-apply the same initial fit used when the map is first loaded so the
     * existing positioning/zoom behaviour is used as the default state.
     */
    override fun reset() {
        initMap(mViewWidth, mViewHeight, mMap)
    }

    /** Clear the touch indicators without disturbing the map pan/zoom. */
    override fun resetTouchPoints() {
        mTouchPoint1 = null
        mTouchPoint2 = null
    }

    private fun initMap(w: Int, h: Int, map: Array<Point>) {
        // A zero-sized view leaves the previous fit and map bounds untouched.
        if (w <= 0 || h <= 0) {
            return
        }
        // An empty map gives zero bounds, so without a map point the view centers on map y 0.
        if (map.isEmpty()) {
            mMapWidth = 0f
            mMapHeight = 0f
            mMinMapPoint = Point(0, 0)
            mMaxMapPoint = Point(0, 0)
        } else {
            var minX = map[0].x
            var maxX = map[0].x
            var minY = map[0].y
            var maxY = map[0].y
            for (i in 1 until map.size) {
                val p = map[i]
                if (p.x < minX) {
                    minX = p.x
                }
                if (p.x > maxX) {
                    maxX = p.x
                }
                if (p.y < minY) {
                    minY = p.y
                }
                if (p.y > maxY) {
                    maxY = p.y
                }
            }
            mMapWidth = (maxX - minX).toFloat()
            mMapHeight = (maxY - minY).toFloat()
            mMinMapPoint = Point(minX, minY)
            mMaxMapPoint = Point(maxX, maxY)
        }

        // Scale the map so that referenceWidthMm map units span the view width.
        mScaleAdjustment = referenceWidthMm / w.toFloat()
        mScale = mDefaultScale
        // The offset is cleared before mm2ScreenY so screenY holds no earlier pan, and the
        // difference becomes the whole vertical offset.
        mOffset.set(0f, 0f)
        mCenter.set(w / 2f, h / 2f)

        // Center the map point vertically, or the middle of the map if there is no map point.
        val screenY = mm2ScreenY(mMapPoint?.y?.toFloat() ?: ((mMinMapPoint.y + mMaxMapPoint.y) / 2f))
        mOffset.y += h / 2f - screenY

        // Place the map point at the given percentage of the view width.
        if (mMapPoint != null && mPercentageScreenPoint != null) {
            // Percentage of the view width; 25 on an 800 px view gives x 200.
            val viewX = mPercentageScreenPoint.x * mViewWidth / 100f
            val screenX = mm2ScreenX(mMapPoint.x.toFloat())
            mOffset.x += viewX - screenX
        }

        mLastTouch.x = mCenter.x + mOffset.x
        mLastTouch.y = mCenter.y + mOffset.y
    }

    override fun touchEvent(event: MotionEvent, rotationCenter: PointF, cameraAngle: Double): Boolean {

        // Get the pointers.
        getPoint1(event, rotationCenter, cameraAngle)
        val action = event.action
        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_UP -> {
                mTouchState = ETouchState.EIdle
                mTouchPoint1 = null
                return false
            }

            MotionEvent.ACTION_MOVE -> when (mTouchState) {
                ETouchState.EIdle -> return false
                ETouchState.EPinch -> {
                    if (mTouchPoint1 == null) {
                        mTouchPoint1 = PointF()
                    }
                    // Move positions are truncated to whole pixels; ACTION_DOWN and
                    // ACTION_POINTER_DOWN store them unrounded.
                    mTouchPoint1!!.x = point1.x.toInt().toFloat()
                    mTouchPoint1!!.y = point1.y.toInt().toFloat()
                    getPoint2(event, rotationCenter, cameraAngle)
                    if (mTouchPoint2 == null) {
                        mTouchPoint2 = PointF()
                    }
                    mTouchPoint2!!.x = point2.x.toInt().toFloat()
                    mTouchPoint2!!.y = point2.y.toInt().toFloat()
                    mDistX = point1.x - point2.x
                    mDistY = point1.y - point2.y
                    val distNew = sqrt((mDistX * mDistX + mDistY * mDistY).toDouble()).toFloat()

                    // Short drags produce tiny spans that make scale/mm noisy. Update bookkeeping only.
                    if (mDistOld < 1f || distNew < 1f) {
                        mDistOld = distNew
                        return true
                    }

                    // Midpoint of the two fingers: point1 minus half the difference.
                    val lastTouchX: Float = point1.x - mDistX / 2
                    val lastTouchY: Float = point1.y - mDistY / 2
                    // mDistOld only advances when the scale is applied; after a clamp or a
                    // rejected view the next ratio is measured against the last accepted span.
                    if (setScalingFactor(distNew / mDistOld, lastTouchX, lastTouchY)) {
                        mDistOld = distNew
                    }
                    return true
                }

                ETouchState.ETouch -> {
                    val newX = point1.x
                    val newY = point1.y
                    if (setNewPos(
                            newX - mLastTouchPos.x,
                            newY - mLastTouchPos.y,
                            newX,
                            newY
                        )
                    ) {
                        if (mTouchPoint1 == null) {
                            mTouchPoint1 = PointF()
                        }
                        // The last position only advances on an accepted pan, so after a rejected
                        // move the next delta is measured from the last accepted point.
                        mLastTouchPos.x = newX
                        mLastTouchPos.y = newY
                        mTouchPoint1!!.x = newX.toInt().toFloat()
                        mTouchPoint1!!.y = newY.toInt().toFloat()
                    }
                    return false
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                mTouchPoint2 = null
                // Lifting either finger ends the gesture; the remaining finger does not pan until
                // a new ACTION_DOWN.
                mTouchState = ETouchState.EIdle
                return false
            }

            MotionEvent.ACTION_DOWN -> {
                if (mTouchPoint1 == null) {
                    mTouchPoint1 = PointF()
                }
                mTouchPoint1!!.x = point1.x
                mTouchPoint1!!.y = point1.y
                mLastTouchPos.x = point1.x
                mLastTouchPos.y = point1.y
                mTouchState = ETouchState.ETouch
                return false
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // The pinch starts from the span between the two fingers at the second touch-down;
                // point1 comes from this same event.
                mTouchState = ETouchState.EPinch
                getPoint2(event, rotationCenter, cameraAngle)
                if (mTouchPoint2 == null) {
                    mTouchPoint2 = PointF()
                }
                mTouchPoint2!!.x = point2.x
                mTouchPoint2!!.y = point2.y
                mDistX = point1.x - point2.x
                mDistY = point1.y - point2.y
                mDistOld = sqrt((mDistX * mDistX + mDistY * mDistY).toDouble()).toFloat()
            }
        }

        return false
    }

    private fun getPoint1(
        event: MotionEvent,
        rotationCenter: PointF,
        cameraAngle: Double
    ): PointF {
        return Rotation.rotate(
            rotationCenter,
            -cameraAngle,
            event.getX(0),
            event.getY(0),
            point1
        )
    }

    private fun getPoint2(
        event: MotionEvent,
        rotationCenter: PointF,
        cameraAngle: Double
    ): PointF {
        return Rotation.rotate(
            rotationCenter,
            -cameraAngle,
            event.getX(1),
            event.getY(1),
            point2
        )
    }

    override fun getTouchPoint1(): PointF? {
        return mTouchPoint1
    }

    override fun getTouchPoint2(): PointF? {
        return mTouchPoint2
    }

    /**
     * Set the new offset using the delta supplied.
     *
     * @param dx The x delta.
     * @param dy The y delta.
     * @param lastTouchX The last touch x value.
     * @param lastTouchY The last touch y value.
     * @return TRUE if the offset was changed.
     */
    fun setNewPos(
        dx: Float,
        dy: Float,
        lastTouchX: Float,
        lastTouchY: Float
    ): Boolean {

        // Calculate the temporary offset.
        mTempOffset.x = mOffset.x + dx
        mTempOffset.y = mOffset.y + dy
        // The offset is only committed when some sampled map point stays in view; otherwise
        // nothing changes.
        val isValid = validateScreen(mCenter, mScale, mTempOffset)
        if (isValid) {
            mLastTouch.x = lastTouchX
            mLastTouch.y = lastTouchY
            mOffset.x = mTempOffset.x
            mOffset.y = mTempOffset.y
        }
        return isValid
    }

    /**
     * Change the scaling factor.
     *
     * @param scale The scaling delta value.
     * @param lastTouchX The last touch x value.
     * @param lastTouchY The last touch y value.
     * @return True if the scale factor was changed.
     */
    fun setScalingFactor(
        scale: Float,
        lastTouchX: Float, lastTouchY: Float
    ): Boolean {
        // Clamp the new scale to the min-max range.
        mTempScale = mScale * scale
        mTempScale = max(mMinScale, min(mTempScale, mMaxScale))
        // Returns false when clamping leaves the scale unchanged, so at mMinScale or mMaxScale the
        // caller keeps its old span.
        if (abs(mTempScale - mScale) < 0.000001f) return false

        // mTempCenter is the view-unit map coordinate under the touch at the current scale; the
        // new transform keeps it at the touch point, because the offset becomes the touch point
        // minus mTempCenter.
        mTempCenter.x = (lastTouchX - mOffset.x - mCenter.x) / mScale + mCenter.x
        mTempCenter.y = (lastTouchY - mOffset.y - mCenter.y) / mScale + mCenter.y

        mTempOffset.x = lastTouchX - mTempCenter.x
        mTempOffset.y = lastTouchY - mTempCenter.y

        val isValid = validateScreen(mTempCenter, mTempScale, mTempOffset)
        if (isValid) {
            mScale = mTempScale
            mCenter.x = mTempCenter.x
            mCenter.y = mTempCenter.y
            mOffset.x = mTempOffset.x
            mOffset.y = mTempOffset.y
            mLastTouch.x = lastTouchX
            mLastTouch.y = lastTouchY
        }
        return isValid
    }

    private var mTempScale = 0f

    /**
     * Determine if part of the image is displayed in the viewport.
     *
     * @return True if part of the image is displayed on the screen.
     */
    private fun validateScreen(
        aCenter: PointF,
        aScale: Float,
        aOffset: PointF
    ): Boolean {
        // If we don't have a map then everything is valid.
        val length = mMap.size
        if (length == 0) {
            return true
        }
        // A point must fall inside the view inset by a twentieth of its width and an eighth of its
        // height; for 800x1200 that is x in [40, 760) and y in [150, 1050).
        val vMargX = mViewWidth / 20f
        val vMargY = mViewHeight / 8f
        // Only every step-th point is tested (indices 0, 5, 10... for up to 1000 points), so a
        // view showing only unsampled points is rejected.
        val step = when {
            length > 5000 -> 25 // Big sets will lag if you scroll through every point; sample the line.
            length > 1000 -> 10
            else -> 5
        }
        for (i in 0 until length step step) {
            map2Screen(
                mMap[i],
                mStartPoint,
                aCenter,
                aScale,
                aOffset
            )
            if (validatePoint(mStartPoint.x, mStartPoint.y, vMargX, vMargY)) {
                return true
            }
        }
        return false
    }

    /**
     * Check if the point is inside the view port.
     *
     * @param x The x position.
     * @param y The y position.
     * @param margX The x margin.
     * @param margY The y margin.
     * @return True if the point is inside the viewport.
     */
    private fun validatePoint(
        x: Float,
        y: Float,
        margX: Float,
        margY: Float
    ): Boolean {
        val isValidLeft = (x >= margX)
        // Left and top edges are inclusive, right and bottom exclusive.
        val isValidRight = (x < mViewWidth - margX)
        val isValidTop = (y >= margY)
        val isValidBottom = (y < mViewHeight - margY)
        return isValidLeft && isValidRight && isValidTop && isValidBottom
    }

    /**
     * Adjust the map point to the screen.
     *
     * @param point The map point to adjust.
     */
    private fun map2Screen(
        point: Point,
        destPoint: PointF,
        center: PointF,
        scale: Float,
        offset: PointF
    ) {
        val x = point.x.toFloat()
        val y = point.y.toFloat()
        // Scales about the center in view units, then shifts by the offset. With mScaleAdjustment
        // 100, center.x 400, scale 2 and offset 0, map x 50000 gives (500 - 400) * 2 + 400 = 600.
        destPoint.x = (x / mScaleAdjustment - center.x) * scale + center.x + offset.x
        destPoint.y = (y / mScaleAdjustment - center.y) * scale + center.y + offset.y
    }

    /**
     * Convert a point on the map to a point on the screen.
     *
     * @param x The x coordinate to convert.
     * @return The screen point in the x axis corresponding to the map point.
     */
    override fun mm2ScreenX(x: Float): Float {
        return (x / mScaleAdjustment - mCenter.x) * mScale + mCenter.x + mOffset.x
    }

    /**
     * Convert a point on the map to a point on the screen.
     *
     * @param y The y coordinate to convert.
     * @return The screen point in the y axis corresponding to the map point.
     */
    override fun mm2ScreenY(y: Float): Float {
        return (y / mScaleAdjustment - mCenter.y) * mScale + mCenter.y + mOffset.y
    }

    /**
     * Convert a point on the screen to a point on the map.
     *
     * @param x The x coordinate to convert.
     * @return The map point in the x axis that corresponds to the screen.
     */
    override fun screen2mmX(x: Float): Float {
        // Inverse of mm2ScreenX under the same center, offset, scale and mScaleAdjustment, so
        // screen2mmX(mm2ScreenX(x)) returns x up to float rounding.
        return ((x - (mCenter.x + mOffset.x)) / mScale + mCenter.x) * mScaleAdjustment
    }

    /**
     * Convert a point on the screen to a point on the map.
     *
     * @param y The y coordinate to convert.
     * @return The map point in the y axis that corresponds to the screen.
     */
    override fun screen2mmY(y: Float): Float {
        return ((y - (mCenter.y + mOffset.y)) / mScale + mCenter.y) * mScaleAdjustment
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        // NOP
    }

    override fun drawTouchPoints(canvas: Canvas, lensPos: PointF, paintTouch: Paint, paintText: Paint) {
        val rotationCentre = mRotationCallback.getRotationCenter()
        val cameraAngle = mRotationCallback.getCameraAngle()

        mTouchPoint1?.let {
            val tp1 = PointF(it.x, it.y)
            // A stored point of exactly (0, 0) is not drawn. Drawing rotates by the positive
            // camera angle, the reverse of the angle used in getPoint1 and getPoint2.
            if (tp1.x != 0f || tp1.y != 0f) {
                Rotation.rotate(
                    rotationCentre, cameraAngle,
                    it.x, it.y, tp1
                )
                canvas.drawCircle(tp1.x, tp1.y, 20f, paintTouch)
            }
        }

        mTouchPoint2?.let {
            val tp2 = PointF(it.x, it.y)
            if (tp2.x != 0f || tp2.y != 0f) {
                Rotation.rotate(
                    rotationCentre, cameraAngle,
                    it.x, it.y, tp2
                )
                canvas.drawCircle(tp2.x, tp2.y, 20f, paintTouch)
            }
        }
    }

    override fun setNoOfPoints(noOfPoints: Int) {
        // NOP
    }

    override fun getScale(): Float {
        return mScale
    }

    /** Horizontal span in mm currently visible (view width at current scale). */
    override fun visibleHorizontalMm(): Float {
        // The conversion is linear, so this equals mViewWidth * mScaleAdjustment / mScale; 800 px
        // at 100 units per pixel and scale 2 gives 40000.
        if (mViewWidth <= 0 || mScale <= 0f) return 0f
        val leftMm = screen2mmX(0f)
        val rightMm = screen2mmX(mViewWidth.toFloat())
        return abs(rightMm - leftMm)
    }

    /**
     * Fit [visibleMm] across the view and place [anchorMm] (map/camera X in mm) at the
     * left tenth of the viewport, keeping map points at the focal height on screen center.
     */
    override fun fitHorizontalSpan(visibleMm: Float, anchorMm: Float) {
        if (mViewWidth <= 0 || mScaleAdjustment <= 0f) return

        // Spans under 1, including zero and negatives, are raised to 1 so the division stays
        // finite and positive.
        val safeMm = visibleMm.coerceAtLeast(1f)
        // Clamping can make the visible span differ from visibleMm; 20000 gives scale 4, which
        // shows exactly 20000 only if 4 lies within the range.
        mScale = (referenceWidthMm / safeMm).coerceIn(mMinScale, mMaxScale)
        mCenter.set(mViewWidth / 2f, mViewHeight / 2f)

        val planeY = mMapPoint?.y?.toFloat() ?: ((mMinMapPoint.y + mMaxMapPoint.y) / 2f)

        // Offset cleared first so mm2ScreenX and mm2ScreenY give positions without the old pan.
        mOffset.set(0f, 0f)
        val screenY = mm2ScreenY(planeY)
        val screenX = mm2ScreenX(anchorMm)
        mOffset.y = mViewHeight / 2f - screenY
        mOffset.x = mViewWidth * 0.1f - screenX

        // If no sampled map point is visible with the anchor at the left tenth, map x 0 is placed
        // there instead; this fallback is not validated again.
        if (!validateScreen(mCenter, mScale, mOffset)) {
            mOffset.set(0f, 0f)
            val y = mm2ScreenY(planeY)
            val x = mm2ScreenX(0f)
            mOffset.y = mViewHeight / 2f - y
            mOffset.x = mViewWidth * 0.1f - x
        }
    }
}
