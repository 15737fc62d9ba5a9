/*
 * Converts between screen pixels and millimetres, applies positive or negative rotation
 * adjustments to points, and exposes the rotation centre and camera angle used.
 */
package uk.co.telretro.tiltshiftcalccompose.scenario

import android.graphics.PointF

interface IScenario {
    val rotationCenter: PointF
    val cameraAngle: Double

    fun screen2mmX(x: Float): Float
    fun screen2mmY(y: Float): Float
    fun mm2ScreenX(x: Float): Float
    fun mm2ScreenY(y: Float): Float
    fun positiveAdjustment(point: PointF): PointF
    fun negativeAdjustment(point: PointF): PointF

    fun mm2ScreenXY(xmm: Double, ymm: Double, positiveRotation: Boolean): PointF
}
