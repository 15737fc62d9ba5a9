/*
 * Turns touches on the calc canvas into one or two points held in millimetres, and reports them
 * through the IFocalPlain callback. touchEvent first rotates each touch about the given centre by
 * the negative camera angle. setXY then converts the result from screen to mm with the wrapped
 * IScreenHandler, which also serves all the scale and pan methods by delegation. setNoOfPoints
 * picks one- or two-point mode. In two-point mode, ACTION_DOWN fills point 1, then point 2, then
 * moves whichever stored point is nearer, and ACTION_MOVE drags the point chosen on the last down.
 */
package uk.co.telretro.tiltshiftcalccompose.pinch

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import uk.co.telretro.tiltshiftcalccompose.geometry.Rotation

class FocalPlainCalculator(
    // Scale + pan transform for the calc canvas.
    private val mPinchAndZoom: IScreenHandler,
    private val mCallback: IFocalPlain,
) : IScreenHandler {

    /**
     * Only 1 and 2 are acted on in ACTION_DOWN. Any other value leaves DOWN doing nothing, though
     * MOVE still drags the current point.
     */
    private var mNoOfPoints: Int = 0

    private var mTouchPoint1: PointF? = null
    private var mTouchPoint2: PointF? = null
    /**
     * Holds the same object as mTouchPoint1 or mTouchPoint2, so setXY on it updates that stored
     * point in place.
     */
    private var mCurrentTouchPoint: PointF? = null
    /**
     * A scratch buffer that Rotation.rotate overwrites on every event.
     */
    private val point1 = PointF(0f, 0f)

    override fun reset() {}

    override fun resetTouchPoints() {
        mTouchPoint1 = null
        mTouchPoint2 = null
        mCurrentTouchPoint = null
    }

    /**
     * Leaving two-point mode drops point 2 but keeps point 1.
     */
    override fun setNoOfPoints(noOfPoints: Int) {
        mNoOfPoints = noOfPoints
        if (noOfPoints == 1) {
            mTouchPoint2 = null
        }
    }

    /**
     * Stores the ints as given, without the rotation or screen-to-mm step that touchEvent applies,
     * and makes point 1 the one MOVE drags.
     */
    fun setTouchPoint1(x: Int, y: Int) {
        if (mTouchPoint1 == null) mTouchPoint1 = PointF()
        mTouchPoint1!!.x = x.toFloat()
        mTouchPoint1!!.y = y.toFloat()
        mCurrentTouchPoint = mTouchPoint1
        mCallback.setOnePoint(mTouchPoint1!!)
    }

    /**
     * Throws if point 1 was never set. Unlike touchEvent, it does not reorder the points by x
     * before reporting.
     */
    fun setTouchPoint2(x: Int, y: Int) {
        if (mTouchPoint2 == null) mTouchPoint2 = PointF()
        mTouchPoint2!!.x = x.toFloat()
        mTouchPoint2!!.y = y.toFloat()
        mCallback.setTwoPoints(mTouchPoint1!!, mTouchPoint2!!)
    }

    /**
     * Needs both points. Example: point2.y = 50, adjustment 2.5 and lensPos.y = 10 give a new y of
     * 52.5, so it returns 42 (truncated toward zero).
     */
    fun adjustScenario(lensPos: PointF, verticalAdjustment: Double): Int {
        mTouchPoint2!!.y += verticalAdjustment.toFloat()
        mCallback.setTwoPoints(mTouchPoint1!!, mTouchPoint2!!)
        return (mTouchPoint2!!.y - lensPos.y).toInt()
    }

    override fun getTouchPoint1() = mTouchPoint1

    override fun getTouchPoint2() = mTouchPoint2

    override fun touchEvent(aEvent: MotionEvent, rotationCenter: PointF, cameraAngle: Double): Boolean {

        // Only pointer index 0 is read, so a second finger never moves a point.
        Rotation.rotate(rotationCenter, -cameraAngle, aEvent.getX(0), aEvent.getY(0), point1)
        val x: Float = point1.x
        val y: Float = point1.y

        // ACTION_MASK strips the pointer-index bits, so pointer down and up events fall into the
        // empty else branch.
        when (aEvent.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                if (mNoOfPoints == 1) {
                    mTouchPoint2 = null
                    if (mTouchPoint1 == null) {
                        mTouchPoint1 = PointF() // create new instance
                    }
                    mCurrentTouchPoint = mTouchPoint1
                    setXY(mCurrentTouchPoint!!, x, y)
                    mCallback.setOnePoint(mTouchPoint1!!)
                } else if (mNoOfPoints == 2) {
                    if (mTouchPoint1 == null) {
                        mTouchPoint1 = PointF() // create new instance
                        mCurrentTouchPoint = mTouchPoint1
                    } else if (mTouchPoint2 == null) {
                        mTouchPoint2 = PointF() // create new instance
                        mCurrentTouchPoint = mTouchPoint2
                    } else {
                        // The comparison is strict, so equal distances pick point 2.
                        mCurrentTouchPoint = findClosestTouchPoint(x, y)
                    }
                    setXY(mCurrentTouchPoint!!, x, y)
                    if (mTouchPoint2 == null) {
                        mCallback.setOnePoint(mTouchPoint1!!)
                    } else {
                        val x2 = mTouchPoint2!!.x
                        val x1 = mTouchPoint1!!.x
                        // Reports the point with the larger x second; with equal x, point 2 goes
                        // first.
                        if (x2 > x1) {
                            mCallback.setTwoPoints(mTouchPoint1!!, mTouchPoint2!!)
                        } else {
                            mCallback.setTwoPoints(mTouchPoint2!!, mTouchPoint1!!)
                        }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // A MOVE with no earlier DOWN changes nothing but may still report existing
                // points.
                if (mCurrentTouchPoint != null) {
                    setXY(mCurrentTouchPoint!!, x, y)
                }
                if (mTouchPoint2 == null) {
                    if (mTouchPoint1 != null) {
                        mCallback.setOnePoint(mTouchPoint1!!)
                    }
                } else {
                    val x2 = mTouchPoint2!!.x
                    val x1 = mTouchPoint1!!.x
                    if (x2 > x1) {
                        mCallback.setTwoPoints(mTouchPoint1!!, mTouchPoint2!!)
                    } else {
                        mCallback.setTwoPoints(mTouchPoint2!!, mTouchPoint1!!)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
            }

            MotionEvent.ACTION_CANCEL -> {
            }

            else -> {
            }
        }
        // Returns false whatever the action.
        return false
    }

    private fun setXY(point: PointF, x: Float, y: Float) {
        point.x = mPinchAndZoom.screen2mmX(x)
        point.y = mPinchAndZoom.screen2mmY(y)
    }

    private fun findClosestTouchPoint(x: Float, y: Float): PointF {
        val d1 = calculateDistance(mTouchPoint1!!, x, y)
        val d2 = calculateDistance(mTouchPoint2!!, x, y)
        return if (d1 < d2) mTouchPoint1!! else mTouchPoint2!!
    }

    /**
     * Converts x and y to mm before subtracting, so the distance is measured in mm against the
     * stored points.
     */
    private fun calculateDistance(point: PointF, x: Float, y: Float): Double {
        val dx = (point.x - mPinchAndZoom.screen2mmX(x)).toDouble()
        val dy = (point.y - mPinchAndZoom.screen2mmY(y)).toDouble()
        return Math.sqrt(dx * dx + dy * dy)
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        // do nothing
    }

    override fun drawTouchPoints(canvas: Canvas, lensPos: PointF, paintTouch: Paint, paintText: Paint) {
        drawTouchPoint(canvas, getTouchPoint1(), lensPos, paintTouch, paintText)
        drawTouchPoint(canvas, getTouchPoint2(), lensPos, paintTouch, paintText)
    }

    private fun drawTouchPoint(
        canvas: Canvas,
        touchPointIn: PointF?,
        lensPos: PointF,
        paintTouch: Paint,
        paintText: Paint,
    ) {
        if (touchPointIn != null) {
            // The stored point is in mm and is mapped back to screen pixels by the callback.
            val touchPoint = mCallback.touchPointmm2Screen(touchPointIn)
            val radius = 20f
            canvas.drawCircle(touchPoint.x, touchPoint.y, radius, paintTouch)
            // Each term is truncated to Int before subtracting. Example: mm x 37.8 and lens x 10.6
            // give 37 - 10 = 27. The format uses the default locale.
            val label = String.format(
                "%d,%d",
                (mPinchAndZoom.screen2mmX(touchPoint.x).toInt() - lensPos.x.toInt()),
                (mPinchAndZoom.screen2mmY(touchPoint.y).toInt() - lensPos.y.toInt()),
            )
            // Places the label 100 px left of and 80 px below the circle centre (radius × 5 and
            // radius × 4).
            canvas.drawText(label, touchPoint.x - radius * 5, touchPoint.y + radius * 4, paintText)
        }
    }

    /**
     * From here on, every conversion and viewport call forwards to the wrapped handler unchanged.
     */
    override fun mm2ScreenX(millimeters: Float): Float = mPinchAndZoom.mm2ScreenX(millimeters)

    override fun mm2ScreenY(millimeters: Float): Float = mPinchAndZoom.mm2ScreenY(millimeters)

    override fun screen2mmX(x: Float): Float = mPinchAndZoom.screen2mmX(x)

    override fun screen2mmY(y: Float): Float = mPinchAndZoom.screen2mmY(y)

    override fun getScale(): Float = mPinchAndZoom.getScale()

    override fun visibleHorizontalMm(): Float = mPinchAndZoom.visibleHorizontalMm()

    override fun fitHorizontalSpan(visibleMm: Float, anchorMm: Float) =
        mPinchAndZoom.fitHorizontalSpan(visibleMm, anchorMm)

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) =
        mPinchAndZoom.onSizeChanged(width, height, oldWidth, oldHeight)
}
