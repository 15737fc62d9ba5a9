/*
 * Callback for orientation angles; as a fun interface, it can be implemented with a lambda.
 */
package uk.co.telretro.tiltshiftcalccompose.movement

fun interface ISensorMovement {
    fun sensorValues(roll: Float, pitch: Float, yaw: Float)
}
