/*
 * Reports the phone's smoothed pitch, in radians, to an ISensorMovement callback. It uses the game
 * rotation vector sensor, or the rotation vector sensor if that is missing; isAvailable is false
 * when neither exists. onResume registers the listener and onPause removes it, so callbacks arrive
 * only between the two. Each event is low-pass filtered twice, first the rotation vector and then
 * the pitch derived from it, and roll and yaw are always sent as 0.
 */
package uk.co.telretro.tiltshiftcalccompose.movement

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.asin

class MovementSensor(context: Context, private val damping: Float, private val callback: ISensorMovement) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val movementSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * Filters incoming events; the fallback type matters only when no sensor exists, and then
     * nothing is registered.
     */
    private val sensorType = movementSensor?.type ?: Sensor.TYPE_ROTATION_VECTOR

    val isAvailable get() = movementSensor != null

    private var smoothedPitchRadians = 0f
    private var hasSample = false
    private val rotationVector = FloatArray(4)

    fun onResume() {
        movementSensor?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun onPause() {
        sensorManager.unregisterListener(listener)
    }

    private val listener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

        override fun onSensorChanged(sensorEvent: SensorEvent) {
            if (sensorEvent.sensor.type != sensorType) return
            // Copies at most four values into the four-slot vector.
            val n = minOf(4, sensorEvent.values.size)
            for (i in 0 until n) {
                // Low-pass filter: damping near 1 reacts slowly, and the first sample seeds the vector.
                rotationVector[i] = if (hasSample) damping * rotationVector[i] + (1f - damping) * sensorEvent.values[i]
                    else sensorEvent.values[i]
            }
            // A null pitch leaves hasSample false, so the next event seeds the vector again.
            pitchFromRotationVector(rotationVector)?.let { pitchRadians ->
                smoothedPitchRadians = if (!hasSample) {
                    hasSample = true
                    pitchRadians
                } else {
                    damping * smoothedPitchRadians + (1f - damping) * pitchRadians
                }
                callback.sensorValues(0f, smoothedPitchRadians, 0f)
            }
        }
    }

    companion object {
        @Suppress("MagicNumber")
        fun pitchFromRotationVector(rotationVector: FloatArray): Float? {
            val rotationMatrix = FloatArray(9)
            return try {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector)
                // Takes the arcsine of the rotation matrix's last element, clamped to -1..1 so
                // rounding can't produce NaN.
                asin(rotationMatrix[8].coerceIn(-1f, 1f).toDouble()).toFloat()
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }
}
