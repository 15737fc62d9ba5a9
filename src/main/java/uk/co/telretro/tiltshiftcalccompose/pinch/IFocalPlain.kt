/*
 * Receives the one or two focal points that FocalPlainCalculator produces, and maps points between
 * mm and screen for its drawing.
 */
package uk.co.telretro.tiltshiftcalccompose.pinch

import android.graphics.PointF

interface IFocalPlain {
    fun touchPointmm2Screen(touchPointMm: PointF): PointF

    fun touchPointScreen2mm(touchPointScreen: PointF): PointF

    fun positiveAdjustment(point: PointF): PointF

    fun negativeAdjustment(point: PointF): PointF

    fun setOnePoint(point: PointF)

    fun setTwoPoints(point1: PointF, point2: PointF)
}
