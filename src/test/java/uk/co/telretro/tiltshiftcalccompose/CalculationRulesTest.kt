/*
 * Exercises the calculators directly, outside the activity: depth of field, the millimetre/screen
 * map, the tilt calculator, the touch-to-focal-point calculator and the scenario solver. Each test
 * builds fresh objects, and the helpers rebuild their fixture on every call, so no state passes
 * between tests.
 */
package uk.co.telretro.tiltshiftcalccompose

import android.app.Application
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View.MeasureSpec
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.telretro.tiltshiftcalccompose.core.Constants
import uk.co.telretro.tiltshiftcalccompose.dof.DepthOfField
import uk.co.telretro.tiltshiftcalccompose.pinch.FocalPlainCalculator
import uk.co.telretro.tiltshiftcalccompose.pinch.IFocalPlain
import uk.co.telretro.tiltshiftcalccompose.pinch.IRotation
import uk.co.telretro.tiltshiftcalccompose.pinch.PinchAndZoom
import uk.co.telretro.tiltshiftcalccompose.scenario.ScenarioCalculator
import uk.co.telretro.tiltshiftcalccompose.tilt.TiltCalculator2
import uk.co.telretro.tiltshiftcalccompose.view.CameraView
import kotlin.math.atan

/** The rules that the screen's jobs rest on. */
@RunWith(AndroidJUnit4::class)
class CalculationRulesTest {

    @Test
    fun depthOfFieldGivesNearFarAndHyperfocalPoints() {
        val dof = DepthOfField().apply { setCircleOfConfusion(0.03) }
        dof.calculate(50.0, 8.0, 3000.0)
        // These match the thin-lens formulas with f = 50, N = 8, c = 0.03 and s = 3000. H =
        // f²/(Nc) + f = 10466.7. The near point is s(H − f)/(H + s − 2f) = 31,250,000/13366.7 =
        // 2337.9. The far point is s(H − f)/(H − s) = 31,250,000/7466.7 = 4185.3.
        assertEquals(2337.9, dof.getNearPoint(), 0.1)
        assertEquals(4185.3, dof.getFarPoint(), 0.1)
        assertEquals(10466.7, dof.getInfiniteDistance(), 0.1)
        // Focused past the hyperfocal distance, everything beyond the near point is sharp.
        dof.calculate(50.0, 8.0, 12000.0)
        // At s = 12000 the near point is 125,000,000/22366.7 = 5588.7, and the far point must
        // equal Constants.INFINITY exactly.
        assertEquals(5588.7, dof.getNearPoint(), 0.1)
        assertEquals(Constants.INFINITY, dof.getFarPoint(), 0.0)
    }

    /**
     * A fixed rotation source: angle 0 about the origin.
     */
    private val noRotation = object : IRotation {
        override fun getRotationCenter() = PointF(0f, 0f)
        override fun getCameraAngle() = 0.0
    }

    /** A map along the ground from the lens to 10 m, shown on an 800 x 400 view. */
    private fun pinchAndZoom() = PinchAndZoom(
        Array(101) { Point(it * 100, 0) }, 0.5f, 16f, 1f, Point(0, 0), Point(10, 50), noRotation, 8000f,
    ).apply { onSizeChanged(800, 400, 0, 0) }

    @Test
    fun pinchAndZoomMapsMillimetresBothWaysAndRefusesAPanOffTheMap() {
        val map = pinchAndZoom()
        // The unscaled map puts 0 mm at 80 px, and the touches in the focal-plane test show it
        // runs at 0.1 px per mm.
        assertEquals(80f, map.mm2ScreenX(0f), 1e-3f)
        // Both moves must succeed, so that the round trips below test a zoomed and panned map
        // rather than the initial one.
        assertTrue(map.setScalingFactor(2f, 300f, 200f))
        assertTrue(map.setNewPos(-50f, 30f, 250f, 230f))
        assertEquals(1234f, map.screen2mmX(map.mm2ScreenX(1234f)), 0.01f)
        assertEquals(-567f, map.screen2mmY(map.mm2ScreenY(-567f)), 0.01f)

        val before = map.mm2ScreenX(0f)
        // This move is refused: the call returns false, and 0 mm stays at exactly the same screen
        // x.
        assertFalse(map.setNewPos(5000f, 0f, 5000f, 200f))
        assertEquals(before, map.mm2ScreenX(0f), 0f)
    }

    @Test
    fun untiltedPlanesStandAtTheDepthOfFieldDistances() {
        val calculator = TiltCalculator2(DepthOfField().apply { setCircleOfConfusion(0.03) })
        calculator.setLensPos(PointF(0f, 5500f))
        calculator.calculate(50.0, 8.0, 3000.0, 0.0, 0.0)
        // Untilted, each point's x is the focal length plus its distance from the worked example
        // above, e.g. 50 + 2337.9.
        assertEquals(50f + 2337.9f, calculator.nearPoint.x, 0.1f)
        assertEquals(50f + 3000f, calculator.focusPoint.x, 0.1f)
        assertEquals(50f + 4185.3f, calculator.farPoint.x, 0.1f)
        assertFalse(calculator.farPoint.isInfinite())
        // 12 m lies past the 10466.7 mm hyperfocal distance, so the far point comes back flagged
        // infinite.
        calculator.calculate(50.0, 8.0, 12000.0, 0.0, 0.0)
        assertTrue(calculator.farPoint.isInfinite())
    }

    @Test
    fun tiltedPlanesFanOutFromTheScheimpflugPointAndFollowItsHeight() {
        val calculator = TiltCalculator2(DepthOfField().apply { setCircleOfConfusion(0.03) })
        calculator.setLensPos(PointF(0f, 5500f))
        // The fourth argument, 5.0, tilts the lens, and the planes are then sampled at x = 3000
        // and 6000.
        calculator.calculate(50.0, 8.0, 3000.0, 5.0, 0.0)
        val near = calculator.sampleDofAtAbsoluteX(3000.0)
        val far = calculator.sampleDofAtAbsoluteX(6000.0)
        assertTrue(near.valid && far.valid)
        // minOf and maxOf let the check hold whichever side of the focus plane the near plane lies
        // on.
        assertTrue(near.focusY in minOf(near.nearY, near.farY)..maxOf(near.nearY, near.farY))
        // Because the planes fan out from the Scheimpflug point, they spread wider at the larger
        // x.
        assertTrue(far.height > near.height)
        // The Scheimpflug height is the sensor distance times the tangent of the focus plane's angle.
        val pivot = calculator.scheimFlugPoint
        val focus = calculator.focusPoint
        // Thin-lens image distance: 1/(1/50 − 1/3000) = 150000/2950 ≈ 50.85 mm.
        val sensorDistance = 1 / (1 / 50.0 - 1 / 3000.0)
        // dx over dy from the pivot to the focus point.
        val tangent = (focus.x - pivot.x).toDouble() / (focus.y - pivot.y)
        assertEquals(sensorDistance * tangent, calculator.calculateScheimflugPoint(5.0, 50.0, 3000.0), 0.01)

        // A Scheimpflug point 1 m from the lens tilts it by atan(f / 1000).
        calculator.setScheimFlugDistance(1000f)
        // tan = 50/1000 = 0.05, so the angle is about 2.862°.
        assertEquals(Math.toDegrees(atan(50.0 / 1000.0)), calculator.lensAngle, 1e-4)
    }

    /**
     * Conversions and adjustments return their input, so the recorded points are exactly what the
     * map produced. Each call is stored as fresh copies, so later changes to the passed objects
     * can't alter the record.
     */
    private class RecordingFocalPlain : IFocalPlain {
        val calls = mutableListOf<List<PointF>>()
        override fun touchPointmm2Screen(touchPointMm: PointF) = touchPointMm
        override fun touchPointScreen2mm(touchPointScreen: PointF) = touchPointScreen
        override fun positiveAdjustment(point: PointF) = point
        override fun negativeAdjustment(point: PointF) = point
        override fun setOnePoint(point: PointF) { calls += listOf(PointF(point.x, point.y)) }
        override fun setTwoPoints(point1: PointF, point2: PointF) {
            calls += listOf(PointF(point1.x, point1.y), PointF(point2.x, point2.y))
        }
    }

    @Test
    fun focalPlaneCalculatorReportsPointsInMillimetresSmallerXFirst() {
        val map = pinchAndZoom()
        val callback = RecordingFocalPlain()
        val calculator = FocalPlainCalculator(map, callback).apply { setNoOfPoints(2) }
        // Each touch is a lone ACTION_DOWN with the rotation centre at the origin and an angle of
        // 0.
        fun down(x: Float, y: Float) =
            calculator.touchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), PointF(0f, 0f), 0.0)

        down(480f, 200f)
        down(280f, 220f)
        // The first touch goes through setOnePoint: (480 − 80)/0.1 = 4000 mm.
        assertEquals(listOf(4000f), callback.calls[0].map { it.x })
        // The second touch arrives through setTwoPoints with 2000 mm first, although it was
        // touched second.
        assertEquals(listOf(2000f, 4000f), callback.calls[1].map { it.x })
        // 220 px gives 200 mm, which fits the same 0.1 px per mm with 0 mm at 200 px, half the
        // view's height.
        assertEquals(200f, callback.calls[1][0].y, 1e-3f)
        // A third touch moves the nearer point.
        down(500f, 200f)
        // 500 px is 4200 mm; it replaces 4000, and the pair stays ordered.
        assertEquals(listOf(2000f, 4200f), callback.calls[2].map { it.x })
    }

    /** A laid-out view with the model attached, as the screen joins them. */
    private fun scenario(focalLength: Double = 24.0): ScenarioCalculator {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val view = CameraView(app)
        val model = TiltMainViewModel(app).apply { attachCamera(view) }
        // Gives the view the same 800 x 400 size as the map fixture; before layout its size is
        // zero.
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 400)
        view.setFocalLength(focalLength)
        return ScenarioCalculator(view, model)
    }

    /**
     * Ascending; the covering test filters it down to the stops wider than its answer.
     */
    private val apertures = doubleArrayOf(3.5, 4.0, 5.6, 8.0, 11.0, 16.0, 22.0)

    @Test
    fun scenarioFindsTheSmallestCoveringAperture() {
        // A 3 m object 20 m in front of a 90 mm lens held 1.5 m up.
        val result = scenario(90.0).solve(1500.0, 20_000.0, 3000.0, 0.0, apertures)
        assertTrue(result.covered)
        // Filtering to 3.5, 4.0 and 5.6 and failing there proves f/8 is the smallest covering
        // stop, not just one that covers.
        assertEquals(8.0, result.aperture, 0.0)
        val wider = apertures.filter { it < result.aperture }.toDoubleArray()
        assertFalse(scenario(90.0).solve(1500.0, 20_000.0, 3000.0, 0.0, wider).covered)
    }

    @Test
    fun scenarioRefusesImpossibleInputs() {
        // The messages are compared verbatim. A fourth argument of 12 makes the geometry
        // impossible, and a zero object height counts as non-positive.
        assertEquals(
            "Invalid sensor/shift geometry for scenario",
            scenario().solve(1500.0, 10_000.0, 2000.0, 12.0, apertures).message,
        )
        assertEquals("Scenario inputs must be positive", scenario().solve(1500.0, 10_000.0, 0.0, 0.0, apertures).message)
        // A 40 m object at 10 m can't be covered with only f/3.5 on offer.
        val uncovered = scenario().solve(1500.0, 10_000.0, 40_000.0, 0.0, doubleArrayOf(3.5))
        assertFalse(uncovered.covered)
        assertEquals("Object is not fully covered even at f/3.5", uncovered.message)
    }
}
