package uk.co.telretro.tiltshiftcalccompose.tilt

import android.graphics.PointF
import uk.co.telretro.tiltshiftcalccompose.core.Constants
import uk.co.telretro.tiltshiftcalccompose.core.FocusPoint
import uk.co.telretro.tiltshiftcalccompose.core.Gamma
import uk.co.telretro.tiltshiftcalccompose.dof.DepthOfField
import uk.co.telretro.tiltshiftcalccompose.math.toDegrees
import uk.co.telretro.tiltshiftcalccompose.math.toRadians
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Holds mutable state that each calculate call overwrites in place. The point getters return these
 * same objects, so callers see later updates.
 */
class TiltCalculator2(private val mDepthOfField: DepthOfField) {

    data class DofAtX(
        val nearY: Double,
        val focusY: Double,
        val farY: Double,
        val height: Double,
        val valid: Boolean
    )

    private var mAperture: Double = 0.0
    private var mDistanceToObject: Double = 0.0

    /* focal length of the lens */
    private var mFocalLength = 0.0
    private var mCameraAngle = 0.0

    /* lens angle in degrees*/
    private var mLensAngle = 0.0

    /* scheimflug point */
    private val mScheimflugPoint = PointF()

    /* pivot point on lens axis */
    private val mPivotPoint = PointF()

    /* lens position not the lens angle changes the lens position uses the focal length */
    private val mLensPos = PointF()

    /* near point on a tilted dof */
    private val mNearPoint = FocusPoint()

    /* far point on a tilted dof */
    private val mFarPoint = FocusPoint()

    /* focus point on a tilted dof */
    private val mFocusPoint = FocusPoint()

    /* camera position */
    private val mCameraPos = PointF()

    /* circle of confusion that is passed from the depth of field */
    private var mCoc = 0.02

    /* gamma angle from the focus point to the scheimflug point */
    private val mFocusGamma = Gamma()

    /* gamma angle from the near point to the scheimflug point */
    private val mNearGamma = Gamma()

    /* gamma angle from the far point to the scheimflug point */
    private val mFarGamma = Gamma()

    fun setLensPos(lensPos: PointF) {
        mCameraPos.x = lensPos.x
        mCameraPos.y = lensPos.y
    }

    fun setLensLength(lensLength: Double) {
        mFocalLength = lensLength
    }

    /**
     * calculates the scheimflug point position if tilted
     * @param angle the angle of the lens in degrees.
     */
    private fun setLensAngle(angle: Double) {
        mLensAngle = angle
        mScheimflugPoint.x = mCameraPos.x
        mPivotPoint.x = mCameraPos.x + mFocalLength.toFloat()
        if (angle == 0.0) {
            mNearPoint.isInfinite = false
            mFocusPoint.isInfinite = false
            mScheimflugPoint.y = 1E11f
            mLensPos.x = mCameraPos.x + mFocalLength.toFloat()
            mLensPos.y = mCameraPos.y
            mNearPoint.x = (mLensPos.x + mDepthOfField.getNearPoint()).toFloat()
            mNearPoint.y = mLensPos.y
            val farPoint = mDepthOfField.getFarPoint()
            mFarPoint.x = (mLensPos.x + farPoint).toFloat()
            mFarPoint.y = mLensPos.y
            mFocusPoint.x = (mLensPos.x + mDepthOfField.getFocusDistance()).toFloat()
            mFocusPoint.y = mLensPos.y
            // The far point counts as infinite only when DepthOfField reports exactly this value.
            mFarPoint.isInfinite = farPoint == Constants.INFINITY
        } else {
            // mLensPos must be set before the Scheimflug and pivot points, because both are offset
            // from mLensPos.y.
            val angleInRadians = toRadians(angle)
            val sinAngle = sin(angleInRadians)
            val cosAngle = cos(angleInRadians)
            mLensPos.x = (mFocalLength * cosAngle).toFloat()
            mLensPos.y = mCameraPos.y + (mFocalLength * sinAngle).toFloat()

            /*calculate the scheimflug point*/
            calculateScheimflugPoint()

            /* calculate the tilted dof*/
            calculateTiltedDof(angle, 650000.0, mFocusPoint, mNearPoint, mFarPoint)
        }
    }

    private fun setCameraAngle(angle: Double) {
        mCameraAngle = angle
    }

    /**
     * Calculates the focus, near and far points of a tilted depth of field.
     */
    fun calculateTiltedDof(
        lensAngle: Double,
        rayLength: Double,
        focusPoint: FocusPoint,
        nearPoint: FocusPoint,
        farPoint: FocusPoint
    ) {


        /* Calculate the depth of field */
        val hyperfocalDistance = (mFocalLength / mCoc) / mAperture
        val sensorDistance = calculateSensorDistance(mFocalLength, mDistanceToObject)
        calculateGamma(mFocusGamma, lensAngle, mFocalLength, sensorDistance)
        calculateGamma(
            mNearGamma,
            lensAngle,
            mFocalLength,
            sensorDistance + (sensorDistance / (hyperfocalDistance - 1))
        )
        calculateGamma(
            mFarGamma,
            lensAngle,
            mFocalLength,
            sensorDistance - (sensorDistance / (hyperfocalDistance + 1))
        )

        /* convert to radians*/
        val gammaFocusRads = toRadians(mFocusGamma.mGamma)
        val gammaNearRads = toRadians(mNearGamma.mGamma)
        val gammaFarRads = toRadians(mFarGamma.mGamma)
        focusPoint.isInfinite = mFocusGamma.isInfinite
        nearPoint.isInfinite = mNearGamma.isInfinite
        farPoint.isInfinite = mFarGamma.isInfinite
        // Each point lies rayLength along its gamma ray from the pivot. sin gives x and cos
        // gives y, so gamma is measured from the y axis: 90 degrees points straight along +x.
        focusPoint.x = (sin(gammaFocusRads) * rayLength + mPivotPoint.x).toFloat()
        focusPoint.y = (cos(gammaFocusRads) * rayLength + mPivotPoint.y).toFloat()
        nearPoint.x = (sin(gammaNearRads) * rayLength + mPivotPoint.x).toFloat()
        nearPoint.y = (cos(gammaNearRads) * rayLength + mPivotPoint.y).toFloat()
        farPoint.x = (sin(gammaFarRads) * rayLength + mPivotPoint.x).toFloat()
        farPoint.y = (cos(gammaFarRads) * rayLength + mPivotPoint.y).toFloat()
    }

    /**
     * Calculates the scheimflug point on the lens axis
     */
    fun calculateScheimflugPoint() {
        val lensAngle = mLensAngle
        if (lensAngle == 0.0) {
            mScheimflugPoint.y = 1E11f
            mPivotPoint.y = 1E11f
            return
        }
        // The pivot sits f/sin(angle) above the lens. For f=50 at 10 degrees that is about 288.
        mPivotPoint.y =
            (mFocalLength / sin(toRadians(lensAngle)) + mLensPos.y).toFloat()
        mScheimflugPoint.y = (calculateScheimflugPoint(
            mLensAngle,
            mFocalLength,
            mDepthOfField.getFocusDistance()
        ) + mLensPos.y).toFloat()
    }

    /**
     * calculates the height where the Scheimflug point is
     * on the lens axis.
     * @param angle lens angle in degrees
     * @param focalLength focal length.
     * @param distanceToObject distance to object.
     */
    fun calculateScheimflugPoint(
        angle: Double,
        focalLength: Double,
        distanceToObject: Double
    ): Double {
        // Returns the sentinel whenever the stored mLensAngle is zero, whatever angle is passed.
        if (mLensAngle == 0.0) {
            return Constants.INFINITY
        }
        val sensorDistance = calculateSensorDistance(focalLength, distanceToObject)
        val gamma = calculateGamma(angle, focalLength, sensorDistance)

        /* calculate scheimflug point*/
        return tan(toRadians(gamma)) * sensorDistance
    }

    /**
     * pretty sure the formula is wrong
     */
    private fun calculateGamma(
        angle: Double,
        focalLength: Double,
        sensorDistance: Double
    ): Double {
        val thetaRadians = toRadians(angle)
        val sinTheta = sin(thetaRadians)
        val cosTheta = cos(thetaRadians)
        val b = cosTheta - focalLength / sensorDistance
        val angleTemp =
            toDegrees(if (b < 0) PI - atan(sinTheta / abs(b)) else atan(sinTheta / abs(b)))
        // Same mapping as the Gamma overload below, but without the infinity flag.
        val gamma = if (angle < 0) 360.0 - angleTemp else 180.0 - angleTemp
        return if (gamma > 360.0) gamma - 360.0 else gamma
    }

    private fun calculateGamma(
        gamma: Gamma,
        angle: Double,
        focalLength: Double,
        sensorDistance: Double
    ): Gamma {
        val thetaRadians = toRadians(angle)
        val sinTheta = sin(thetaRadians)
        val cosTheta = cos(thetaRadians)
        // When b < 0 the angle is reflected to PI minus atan, and the gamma is flagged infinite.
        // When b is exactly zero, atan of the infinite ratio gives 90 degrees.
        val b = cosTheta - focalLength / sensorDistance
        var angleTemp: Double
        if (b < 0) {
            gamma.isInfinite = true
            angleTemp = PI - atan(sinTheta / abs(b))
        } else {
            gamma.isInfinite = false
            angleTemp = atan(sinTheta / abs(b))
        }
        angleTemp = toDegrees(angleTemp)
        // A negative tilt can make atan negative. For example, -5 gives 365, which the next line
        // wraps to 5.
        val gammaDegrees =
            if (angle < 0) 360.0 - angleTemp else 180.0 - angleTemp
        gamma.mGamma = if (gammaDegrees > 360.0) gammaDegrees - 360.0 else gammaDegrees
        return gamma
    }

    /**
     * calculate the camera position, lens position and dof positions.
     *
     * @param focalLength lens focal length
     * @param aperture aperture used for depth of field.
     * @param distanceToObject distance to object
     * @param lensAngle angle of the lens in degrees
     * @param cameraAngle angle of the camera in degrees.
     */
    fun calculate(
        focalLength: Double,
        aperture: Double,
        distanceToObject: Double,
        lensAngle: Double,
        cameraAngle: Double
    ) {
        /* get the circle of confusion*/
        mCoc = mDepthOfField.getCircleOfConfusion()
        mFocalLength = focalLength
        mAperture = aperture
        mDistanceToObject = distanceToObject
        // This must run before setLensAngle, which reads the near, far and focus distances from
        // mDepthOfField.
        mDepthOfField.calculate(focalLength, aperture, distanceToObject)
        setCameraAngle(cameraAngle)
        setLensAngle(lensAngle)
    }

    fun calculateLensAngle() {
        mLensAngle = calculateLensAngle(mScheimflugPoint.y.toDouble())
        setLensAngle(mLensAngle)
    }

    fun calculateLensAngle(distance: Double): Double {
        // Inverse tilt from a height: atan(f / (d - lensY)). With f=50 and d - lensY = 288 this
        // gives about 9.85 degrees. A height equal to lensY gives 90 degrees.
        return toDegrees(atan(mFocalLength / (distance - mLensPos.y)))
    }

    val lensAngle: Double
        get() = mLensAngle
    val nearPoint: FocusPoint
        get() = mNearPoint
    val farPoint: FocusPoint
        get() = mFarPoint
    val focusPoint: FocusPoint
        get() = mFocusPoint
    /**
     * Exposes mPivotPoint, not mScheimflugPoint.
     */
    val scheimFlugPoint: PointF
        get() = mPivotPoint

    /**
     * set the focus point on the vertical along the
     * lens axis. Call @see calculateLensAngle()
     * @param distance
     */
    fun setScheimFlugDistance(distance: Float) {
        // This value is only the input to calculateLensAngle. setLensAngle then overwrites
        // mScheimflugPoint.
        mScheimflugPoint.y = mLensPos.y + distance
        calculateLensAngle()
    }

    fun sampleDofAtAbsoluteX(absoluteX: Double): DofAtX {
        // With no tilt the depth of field is a vertical band. Any x between near and far is in
        // focus at every height, and an infinite far point removes the upper limit.
        if (mLensAngle == 0.0) {
            val nearLimit = mNearPoint.x.toDouble()
            val farLimit = if (mFarPoint.isInfinite) Double.POSITIVE_INFINITY else mFarPoint.x.toDouble()
            if (absoluteX >= nearLimit && absoluteX <= farLimit) {
                return DofAtX(
                    Double.NEGATIVE_INFINITY,
                    0.0,
                    Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY,
                    true
                )
            }
            return DofAtX(0.0, 0.0, 0.0, 0.0, false)
        }

        // Uses the gammas stored by the last calculateTiltedDof. These are stale if the lens angle
        // was zero at that time.
        val nearY = lensRelativeYAtAbsoluteX(mNearGamma.mGamma, absoluteX)
        val focusY = lensRelativeYAtAbsoluteX(mFocusGamma.mGamma, absoluteX)
        val farY = lensRelativeYAtAbsoluteX(mFarGamma.mGamma, absoluteX)
        if (nearY == null || focusY == null || farY == null) {
            return DofAtX(0.0, 0.0, 0.0, 0.0, false)
        }

        return DofAtX(
            nearY = nearY,
            focusY = focusY,
            farY = farY,
            height = abs(nearY - farY),
            valid = true
        )
    }

    private fun lensRelativeYAtAbsoluteX(gammaDegrees: Double, absoluteX: Double): Double? {
        val gammaRadians = toRadians(gammaDegrees)
        val sinGamma = sin(gammaRadians)
        // A near-zero sine means the ray runs along the y axis, so it has no single y at this x.
        if (abs(sinGamma) < 1e-12) {
            return null
        }

        // Ray through the pivot with direction (sin, cos), solved for y at the given x. The result
        // is returned relative to the camera.
        val absoluteY = mPivotPoint.y + ((absoluteX - mPivotPoint.x) / sinGamma) * cos(gammaRadians)
        return absoluteY - mCameraPos.y
    }

    /**
     * Calculates the distance from lens to sensor plane that is used for application
     * of the Gaussian thin lens equation.
     */
    private fun calculateSensorDistance(focalLength: Double, distanceToObject: Double): Double {
        // Gaussian thin lens 1/f = 1/u + 1/v solved for v. For f=50 and u=1000 this gives
        // 1/(0.02-0.001) ≈ 52.63. A distance equal to the focal length divides by zero and yields
        // Infinity.
        return 1.0 / (1.0 / focalLength - 1.0 / distanceToObject)
    }
}
