/*
 * A one-way channel from the drawing view to its model: each setter pushes one value the view has
 * derived, and touchEvent hands the model raw touches.
 */
package uk.co.telretro.tiltshiftcalccompose.ui

import android.view.MotionEvent

/**
 * What CameraView reports to the screen's model: distances in mm, angles in degrees.
 */
interface TiltUiCallback {
    fun setScheimpflug(distance: Double)

    fun setLensAngle(angle: Double)

    fun setFocusDistance(distance: Double)

    fun setScheimpflugFromTouch(distance: Double)

    /** Returns whether the event was used. */
    fun touchEvent(event: MotionEvent): Boolean
}
