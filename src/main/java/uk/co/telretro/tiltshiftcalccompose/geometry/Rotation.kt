/*
 * Rotates a point by an angle in degrees around a centre and writes the result into a PointF the
 * caller supplies. The input coordinates are passed by value, so result may be the source point
 * itself.
 */
package uk.co.telretro.tiltshiftcalccompose.geometry

import android.graphics.PointF
import uk.co.telretro.tiltshiftcalccompose.math.toRadians
import kotlin.math.cos
import kotlin.math.sin

object Rotation {

    fun rotate(center: PointF, rotation: Double, x1: Float, y1: Float, result: PointF): PointF {
        // Zero rotation copies the point and skips the trigonometry.
        if (rotation == 0.0) {
            result.x = x1
            result.y = y1
            return result
        }
        val rad = toRadians(rotation)
        val cosX = cos(rad)
        val sinX = sin(rad)
        val dx = x1 - center.x
        val dy = y1 - center.y
        result.x = (dx * cosX - dy * sinX + center.x).toFloat()
        result.y = (dx * sinX + dy * cosX + center.y).toFloat()
        return result
    }
}
