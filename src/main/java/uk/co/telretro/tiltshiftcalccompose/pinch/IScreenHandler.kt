/*
 * Lists the contract that FocalPlainCalculator both implements and wraps: touch handling, the two
 * touch points, mm/screen conversion, drawing and scale.
 */
package uk.co.telretro.tiltshiftcalccompose.pinch

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent

interface IScreenHandler {
    fun reset()

    fun resetTouchPoints()

    fun setNoOfPoints(noOfPoints: Int)

    fun getTouchPoint1(): PointF?

    fun getTouchPoint2(): PointF?

    fun mm2ScreenX(millimeters: Float): Float

    fun mm2ScreenY(millimeters: Float): Float

    fun screen2mmX(pixels: Float): Float

    fun screen2mmY(pixels: Float): Float

    fun touchEvent(event: MotionEvent, rotationCenter: PointF, cameraAngle: Double): Boolean

    fun draw(canvas: Canvas, paint: Paint)

    fun drawTouchPoints(canvas: Canvas, lensPos: PointF, paintTouch: Paint, paintText: Paint)

    fun getScale(): Float

    /**
     * Unless overridden, visibleHorizontalMm returns 0 and fitHorizontalSpan does nothing.
     */
    fun visibleHorizontalMm(): Float = 0f

    fun fitHorizontalSpan(visibleMm: Float, anchorMm: Float = 0f) = Unit

    fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int)
}
