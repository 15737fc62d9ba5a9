/*
 * Computes the near and far limits of sharpness and the hyperfocal distance (mInfiniteDistance)
 * for one focus setting. Set the circle of confusion before calling calculate, then read the
 * results through the getters; all lengths share one unit.
 */
package uk.co.telretro.tiltshiftcalccompose.dof

import uk.co.telretro.tiltshiftcalccompose.core.Constants

class DepthOfField {

    private var mCoC = 0.0
    private var mInfiniteDistance = 0.0
    private var mFocusDistance = 0.0
    private var mNearPoint = 0.0
    private var mFarPoint = 0.0

    fun setCircleOfConfusion(coc: Double) {
        mCoC = coc
    }

    fun getCircleOfConfusion(): Double = mCoC

    fun calculate(focalLength: Double, aperture: Double, distanceToObject: Double) {
        val f = focalLength
        val n = aperture
        val c = mCoC
        val s = distanceToObject

        // Example: f 50, N 8, c 0.03 and s 3000 give a ≈ 0.283, near ≈ 2338 and far ≈ 4185. a
        // reaches 1 once s reaches the hyperfocal distance, and far then becomes
        // Constants.INFINITY.
        val a = n * c * (s - f) / (f * f)

        mFocusDistance = s
        mInfiniteDistance = (f / (n * c) + 1.0) * f
        mNearPoint = s / (1.0 + a)
        mFarPoint = if (a >= 1.0) Constants.INFINITY else s / (1.0 - a)
    }

    fun getNearPoint(): Double = mNearPoint

    fun getFarPoint(): Double = mFarPoint

    fun getFocusDistance(): Double = mFocusDistance

    fun getInfiniteDistance(): Double = mInfiniteDistance
}
