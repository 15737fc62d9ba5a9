/*
 * Finds the smallest aperture in a supplied list at which the depth-of-field band, sampled at the
 * object's distance, spans an object standing there, and reports the resulting focus distance and
 * lens angle. solve converts the object into adjusted mm coordinates and binary-searches the
 * apertures. Each probe runs evaluateCentered, which places two focal-plane touch points via
 * calculateTouchPoints, recalculates the tilt model and nudges the second point until the object
 * sits centred in the band. These steps change the shared CameraView, FocalPlainCalculator and
 * TiltCalculator2 state, so finish reports what the last evaluation left behind.
 */
package uk.co.telretro.tiltshiftcalccompose.scenario

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.cos
import uk.co.telretro.tiltshiftcalccompose.geometry.Rotation
import uk.co.telretro.tiltshiftcalccompose.math.toRadians
import uk.co.telretro.tiltshiftcalccompose.pinch.FocalPlainCalculator
import uk.co.telretro.tiltshiftcalccompose.tilt.TiltCalculator2
import uk.co.telretro.tiltshiftcalccompose.view.CameraView

/**
 * Solves minimum aperture scenarios.
 */
class ScenarioCalculator(
    private val mCameraView: CameraView,
    private val mCallback: IScenario
) {
    /**
     * focusDistanceMm and lensAngle are read from the camera view after the reported aperture was
     * last evaluated; message is set for failures.
     */
    data class Result(
        val covered: Boolean,
        val aperture: Double,
        val focusDistanceMm: Double,
        val lensAngle: Double,
        val message: String? = null
    )

    /**
     * Object top and bottom after negativeAdjustment; solve sets them and removeObject clears
     * them.
     */
    private var mScenarioObjectTop: PointF? = null
    private var mScenarioObjectBottom: PointF? = null

    val scenarioObjectTop: PointF?
        get() = mScenarioObjectTop

    val scenarioObjectBottom: PointF?
        get() = mScenarioObjectBottom

    private var mCameraHeight = 0.0
    private lateinit var mLensPos: PointF
    private var mObjectDistance = 0.0
    private var mObjectHeight = 0.0
    private var mObjectTop = 0.0
    private var mObjectBottom = 0.0
    private lateinit var mTiltCalculator: TiltCalculator2
    private lateinit var mFocalPlainCalculator: FocalPlainCalculator
    private var mFocalLength = 0.0
    private var mSensorSize = 0.0
    /**
     * Fraction of the object height, measured from its bottom, at which the second touch point is
     * placed; 0.5 is mid-height.
     */
    private var mProportion = 0.5
    private var mShift = 0.0
    /**
     * Millimetres added to the second touch point's y; evaluateCentered accumulates it to centre
     * the object.
     */
    private var mVerticalAdjustment = 0.0

    fun removeObject() {
        mScenarioObjectTop = null
        mScenarioObjectBottom = null
    }

    fun solve(
        cameraHeightMm: Double,
        objectDistanceMm: Double,
        objectHeightMm: Double,
        shift: Double,
        apertures: DoubleArray
    ): Result {
        require(apertures.isNotEmpty()) { "apertures must not be empty" }

        mCameraHeight = cameraHeightMm
        mObjectDistance = objectDistanceMm
        // Projects the height by the cosine of the camera angle; for example, 1000 mm at 60°
        // becomes 500 mm.
        mObjectHeight = abs(cos(toRadians(mCameraView.getCameraAngle())) * objectHeightMm)
        mLensPos = mCameraView.lensPos
        mTiltCalculator = mCameraView.getTiltCalculator()
        mFocalPlainCalculator = mCameraView.focalPlainCalculator
        mFocalLength = mCameraView.getFocalLength()
        mSensorSize = mCameraView.sensorSize.toDouble()
        mShift = shift
        mProportion = 0.5
        mVerticalAdjustment = 0.0

        // The bottom is placed at camera height and the top is mObjectHeight less. Both are passed
        // through negativeAdjustment, and only their y values are kept.
        mObjectTop = mCameraHeight - mObjectHeight
        mObjectBottom = mCameraHeight
        mScenarioObjectTop = adjustForRotation(PointF(), mObjectDistance, mObjectTop)
        mScenarioObjectBottom = adjustForRotation(PointF(), mObjectDistance, mObjectBottom)
        mObjectTop = mScenarioObjectTop!!.y.toDouble()
        mObjectBottom = mScenarioObjectBottom!!.y.toDouble()

        // This is the zero-offset case that calculateTouchPoints rejects; checking it here skips a
        // search that could not place any points.
        if (abs(mSensorSize / 2.0 - mShift) < 1e-6) {
            return finish(false, apertures.last(), "Invalid sensor/shift geometry for scenario")
        }
        if (mObjectDistance <= 0.0 || mObjectHeight <= 0.0 || mCameraHeight <= 0.0) {
            return finish(false, apertures.last(), "Scenario inputs must be positive")
        }

        // Binary search for the lowest index whose centred DoF height reaches the object height,
        // which assumes coverage does not drop as the index rises. With five apertures it probes
        // index 2, then index 0–1 or 3–4.
        var lo = 0
        var hi = apertures.lastIndex
        var bestIndex = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val frontRear = evaluateCentered(apertures[mid])
            if (frontRear >= mObjectHeight) {
                bestIndex = mid
                hi = mid - 1
            } else {
                lo = mid + 1
            }
        }

        // Re-evaluates the chosen aperture because the last probe may have left the camera view at
        // a different one, and finish reads the view.
        return if (bestIndex >= 0) {
            evaluateCentered(apertures[bestIndex])
            finish(true, apertures[bestIndex])
        } else {
            evaluateCentered(apertures.last())
            finish(false, apertures.last(), "Object is not fully covered even at f/%.1f".format(apertures.last()))
        }
    }

    private fun finish(covered: Boolean, aperture: Double, message: String? = null): Result {
        return Result(
            covered = covered,
            aperture = aperture,
            focusDistanceMm = mCameraView.getFocusDistance(),
            lensAngle = mCameraView.getLensAngle(),
            message = message
        )
    }

    /**
     * Sets the aperture and returns the DoF height at the object distance after at most
     * MAX_CENTER_ITERS centring passes. It returns 0.0 when touch points cannot be placed, so that
     * aperture counts as not covering.
     */
    private fun evaluateCentered(aperture: Double): Double {
        mCameraView.setAperture(aperture)
        mVerticalAdjustment = 0.0
        mProportion = 0.5

        var frontRearDifference = 0.0
        for (iter in 0 until MAX_CENTER_ITERS) {
            val dof = placePointsAndSample() ?: return 0.0
            frontRearDifference = dof.height

            if (!dof.valid || !dof.height.isFinite()) {
                return frontRearDifference
            }

            // These are the margins between the band's near edge and the object top and between
            // the object bottom and the far edge. For example, front 10 and rear 30 give
            // distanceDiff 20.
            val frontDistance = dof.nearY - mObjectTop
            val rearDistance = mObjectBottom - dof.farY
            val distanceDiff = rearDistance - frontDistance

            // Stop once the object sits centred within the DoF range.
            if (abs(distanceDiff) < CENTER_TOLERANCE_MM && abs(rearDistance) > 1e-6) {
                val ratio = frontDistance / rearDistance
                if (ratio in 0.9..1.1) {
                    return frontRearDifference
                }
            }

            // Front/rear margins are both zero — can't improve further.
            if (abs(rearDistance) < 1e-6 && abs(frontDistance) < 1e-6) {
                return frontRearDifference
            }

            // Shifts the second point by half the imbalance, so 20 adds 10 mm. The proportion then
            // becomes the focus position within the band: nearY 100, farY 300 and focusY 250 give
            // 0.25, and the result is clamped to 0.05–0.95.
            mVerticalAdjustment += distanceDiff / 2.0
            val ysDiff = dof.nearY - dof.farY
            if (abs(ysDiff) > 1e-6) {
                val focusProportion = (dof.focusY - dof.farY) / ysDiff
                mProportion = focusProportion.coerceIn(0.05, 0.95)
            }
        }

        return frontRearDifference
    }

    /**
     * Returns null when the touch points cannot be placed; otherwise it recalculates the tilt
     * model from the camera view's current values and samples the DoF at the object distance.
     */
    private fun placePointsAndSample(): TiltCalculator2.DofAtX? {
        if (!calculateTouchPoints()) {
            return null
        }

        mTiltCalculator.calculate(
            mFocalLength,
            mCameraView.getAperture(),
            mCameraView.getFocusDistance(),
            mCameraView.getLensAngle(),
            mCameraView.getCameraAngle()
        )
        return mTiltCalculator.sampleDofAtAbsoluteX(mObjectDistance)
    }

    /**
     * Sets both focal-plane touch points in whole millimetres, returning false without setting the
     * second one when any geometry step degenerates.
     */
    private fun calculateTouchPoints(): Boolean {
        val sensorOffset = mSensorSize / 2.0 - mShift
        if (abs(sensorOffset) < 1e-6) {
            return false
        }
        // Similar triangles: a camera height of 1500, a focal length of 90 and an offset of 12
        // give 11250 mm.
        val actualX = mCameraHeight * mFocalLength / sensorOffset
        if (!actualX.isFinite() || actualX <= 0.0) {
            return false
        }

        val actualXScreen = mCallback.mm2ScreenX(actualX.toFloat())
        val actualYScreen = mCallback.mm2ScreenY((mCameraHeight + mLensPos.y).toFloat())
        val rotationCenter = mCallback.rotationCenter
        val cameraAngle = mCallback.cameraAngle
        val scratch = PointF()

        // Rotates the screen point about the centre, rescales its offset so the vertical part
        // equals the unrotated point's vertical distance from the centre, then rotates it back.
        Rotation.rotate(rotationCenter, cameraAngle, actualXScreen, actualYScreen, scratch)

        val x = scratch.x - rotationCenter.x
        val y = scratch.y - rotationCenter.y
        if (abs(y) < 1e-6f) {
            return false
        }
        val factor = abs(actualYScreen - rotationCenter.y) / y
        val newXScreen = x * factor + rotationCenter.x
        val newYScreen = y * factor + rotationCenter.y
        Rotation.rotate(rotationCenter, -cameraAngle, newXScreen, newYScreen, scratch)

        // Truncated to whole millimetres because the touch points take integers.
        val newXmm1 = mCallback.screen2mmX(scratch.x).toInt()
        val newYmm1 = mCallback.screen2mmY(scratch.y).toInt()

        mFocalPlainCalculator.setTouchPoint1(newXmm1, newYmm1)

        // The target lies at the object distance, mProportion of the object height from its
        // bottom, and is offset by the lens y and the accumulated adjustment.
        val targetPointMm = PointF(mObjectDistance.toFloat(), (mObjectBottom - mObjectHeight * mProportion + mLensPos.y + mVerticalAdjustment).toFloat())
        val screenPoint = mCameraView.touchPointmm2Screen(targetPointMm)
        val actualPoint = mCameraView.touchPointScreen2mm(screenPoint)
        if (abs(actualPoint.x) < 1e-6f) {
            return false
        }
        // A round trip through the camera view's screen conversion may move x, so both coordinates
        // are scaled so that x lands back on the object distance.
        val scale = mObjectDistance.toFloat() / actualPoint.x
        val newXmm2 = (targetPointMm.x * scale).toInt()
        val newYmm2 = (targetPointMm.y * scale).toInt()
        // Two touch points with equal x are rejected.
        if (newXmm1 == newXmm2) {
            return false
        }
        mFocalPlainCalculator.setTouchPoint2(newXmm2, newYmm2)
        return true
    }

    /**
     * Writes x and y into point and returns whatever negativeAdjustment gives back.
     */
    private fun adjustForRotation(point: PointF, x: Double, y: Double): PointF {
        point.x = x.toFloat()
        point.y = y.toFloat()
        return mCallback.negativeAdjustment(point)
    }

    companion object {
        /**
         * CENTER_TOLERANCE_MM is the largest front/rear imbalance still accepted as centred, and
         * MAX_CENTER_ITERS caps the centring passes per aperture.
         */
        private const val CENTER_TOLERANCE_MM = 5.0
        private const val MAX_CENTER_ITERS = 8
    }
}
