/*
 * Supplies the rotation centre and camera angle used to rotate touches.
 */
package uk.co.telretro.tiltshiftcalccompose.pinch

import android.graphics.PointF

interface IRotation {
    fun getRotationCenter(): PointF

    fun getCameraAngle(): Double
}
