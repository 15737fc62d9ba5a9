/*
 * Launches MainActivity and sends touches straight to its CameraView, checking what reaches the
 * view model: pinch zoom, dragging the Scheimpflug point, one and two focal-point taps, the
 * scenario dialog and the model's rotation helpers. Positions are offsets from the lens's screen
 * position, read afresh on each use. Expected values come from the view's own mm/screen
 * conversions, so no pixel layout is assumed. FreshApp runs without a rotation sensor here.
 */
package uk.co.telretro.tiltshiftcalccompose

import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import uk.co.telretro.tiltshiftcalccompose.view.CameraView
import kotlin.math.atan

/** Touches sent to the laid-out CameraView, and the scenario, as MainActivity joins them. */
@RunWith(AndroidJUnit4::class)
class TouchAndScenarioTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(compose)

    private val model get() = ViewModelProvider(compose.activity)[TiltMainViewModel::class.java]
    private val camera get() = compose.activity.window.decorView.find<CameraView>()
    private val state get() = model.ui.value
    private val lens get() = camera.getRotationCenter()

    /**
     * A down and an up at one spot, 10 ms apart, with no move in between.
     */
    private fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        camera.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun twoFingers(action: Int, x0: Float, x1: Float, y: Float): MotionEvent {
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = arrayOf(x0, x1).map { MotionEvent.PointerCoords().apply { this.x = it; this.y = y } }.toTypedArray()
        val t = SystemClock.uptimeMillis()
        // Two finger pointers, with ids 0 and 1, on one row, with unit precision and zero meta,
        // button, device, edge, source and flags.
        return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /**
     * The on-screen width of a 10 m span; its ratio across a pinch is the zoom factor.
     */
    private fun screenWidthOf10m() = camera.mm2ScreenX(10_000.0) - camera.mm2ScreenX(0.0)

    @Test
    fun pinchZoomsTheDiagramAboutTheFingers() {
        val before = screenWidthOf10m()
        val y = lens.y
        val t = SystemClock.uptimeMillis()
        // PinchAndZoom refuses a view without a sampled map point, so the lens stays on screen.
        camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, lens.x + 10f, y, 0))
        // The second finger's index is packed into the action's pointer-index bits, and the
        // fingers start 100 px apart.
        camera.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), lens.x + 10f, lens.x + 110f, y))
        // Halfway between the moved fingers at +10 and +130; its millimetre value is read before
        // the move.
        val midpoint = lens.x + 70f
        val mmUnderMidpoint = camera.screen2mmX(midpoint)
        camera.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, lens.x + 10f, lens.x + 130f, y))
        // The spread grows from 100 to 120 px, a factor of 1.2, and the millimetre point under the
        // new midpoint stays there within 0.5 px.
        assertEquals(1.2f, screenWidthOf10m() / before, 1e-3f)
        assertEquals(midpoint, camera.mm2ScreenX(mmUnderMidpoint.toDouble()), 0.5f)
    }

    @Test
    fun draggingLeftOfTheLensSetsTheScheimpflugPointAndTilts() {
        val y = lens.y + 80f
        camera.drag(lens.x - 40f, lens.y + 40f, lens.x - 40f, y)
        // The release point's millimetre y relative to the lens; with f = 24, the tilt is atan(24
        // / height).
        val heightMm = camera.screen2mmY(y) - camera.lensPos.y
        assertEquals(heightMm / 1000.0, state.scheimpflugMeters, 1e-6)
        assertEquals(Math.toDegrees(atan(24.0 / heightMm)), state.lensAngle, 1e-6)
        assertEquals(camera.getLensAngle(), state.lensAngle, 0.0)
        // The display uses the same two decimals and the degree sign.
        assertEquals("%.2f°".format(state.lensAngle), model.paramValueForDisplay(0))

        // In FP1 with a focal point set, the focus distance follows the Scheimpflug point.
        compose.runOnUiThread { model.onModeChanged(1) }
        // A focal point 240 px to the right of the lens, on its axis.
        tap(lens.x + 240f, lens.y)
        val focus = state.focusDistanceMeters
        camera.drag(lens.x - 40f, lens.y + 40f, lens.x - 40f, lens.y + 60f)
        assertNotEquals(focus, state.focusDistanceMeters, 1e-6)
        // The state's focus in metres is the view's millimetres divided by 1000, compared exactly.
        assertEquals(camera.getFocusDistance() / 1000.0, state.focusDistanceMeters, 0.0)

        // Once the touch points are reset, a drag moves the Scheimpflug point and leaves the focus.
        compose.runOnUiThread { model.resetTouchPoints() }
        val kept = state.focusDistanceMeters
        camera.drag(lens.x - 40f, lens.y + 40f, lens.x - 40f, lens.y + 100f)
        // Again the release point's height relative to the lens, now 100 px below it.
        assertEquals((camera.screen2mmY(lens.y + 100f) - camera.lensPos.y) / 1000.0, state.scheimpflugMeters, 1e-6)
        assertEquals(kept, state.focusDistanceMeters, 0.0)
    }

    @Test
    fun oneFocalPointSetsTheFocusDistance() {
        compose.runOnUiThread { model.onModeChanged(1) }
        tap(lens.x + 240f, lens.y + 30f)
        // Only the tap's x counts: its millimetre x less the 24 mm focal length is the focus
        // distance, whatever the 30 px vertical offset.
        val expectedMm = camera.screen2mmX(lens.x + 240f) - 24.0
        assertEquals(expectedMm / 1000.0, state.focusDistanceMeters, 1e-6)
        assertEquals(expectedMm, camera.getFocusDistance(), 1e-6)
        assertEquals("%.2fm".format(expectedMm / 1000.0), model.paramValueForDisplay(2))
    }

    @Test
    fun twoFocalPointsTiltTheFocusPlaneThroughBoth() {
        compose.runOnUiThread { model.onModeChanged(2) }
        tap(lens.x + 400f, lens.y - 20f)
        tap(lens.x + 200f, lens.y + 20f)
        // Taps 40 px apart vertically tilt the lens, and the view and the state must agree exactly
        // on the angle, the focus and the Scheimpflug distance.
        assertTrue(state.lensAngle != 0.0)
        assertEquals(camera.getLensAngle(), state.lensAngle, 0.0)
        assertEquals(camera.getFocusDistance() / 1000.0, state.focusDistanceMeters, 0.0)
        assertEquals(camera.getScheimFlugDistance() / 1000.0, state.scheimpflugMeters, 0.0)
        // The focus plane runs from the Scheimpflug point through the two taps.
        val sp = camera.getScheimFlugPoint()
        val fp = camera.getTiltCalculator().focusPoint
        val length = Math.hypot((fp.x - sp.x).toDouble(), (fp.y - sp.y).toDouble())
        for ((x, y) in listOf(lens.x + 400f to lens.y - 20f, lens.x + 200f to lens.y + 20f)) {
            // The 2D cross product of the plane's direction with the vector to the tap, divided by
            // the direction's length, is the tap's distance from the plane in mm; each tap must
            // lie within 2 mm of it.
            val cross = (fp.x - sp.x) * (camera.screen2mmY(y) - sp.y) - (fp.y - sp.y) * (camera.screen2mmX(x) - sp.x)
            assertEquals(0.0, cross / length, 2.0)
        }
    }

    @Test
    fun scenarioFromThePanelSolvesForTheSmallestAperture() {
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Scenario").performClick()
        // Text fields in dialog order: the camera height in mm, then 10 and 2. The fit check below
        // shows that the 10 is read in metres.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("1500")
        fields[1].performTextInput("10")
        fields[2].performTextInput("2")
        compose.onAllNodesWithText("OK")[0].performClick()
        compose.waitForIdle()

        val aperture = camera.getAperture()
        val message = state.userMessage!!
        assertTrue(message, message.startsWith("Smallest aperture that covers the object: f/"))
        // The message ends with the chosen stop, which is parsed back and compared exactly with
        // the view's aperture.
        assertEquals(aperture, message.substringAfter("f/").toDouble(), 0.0)
        // The chosen stop is also the selected entry in the current lens's aperture list.
        assertEquals(aperture, state.lenses[state.lensIndex].apertures[state.apertureIndex], 0.0)
        assertEquals(camera.getLensAngle(), state.lensAngle, 0.0)
        assertEquals(camera.getFocusDistance() / 1000.0, state.focusDistanceMeters, 0.0)
        // The view is fitted so that 7/6 of the object distance spans its width.
        assertEquals(camera.width.toFloat(), camera.mm2ScreenX(10_000.0 * 7 / 6) - camera.mm2ScreenX(0.0), 1f)
    }

    @Test
    fun scenarioAdjustmentsRotateAboutTheLensByTheCameraAngle() {
        // Progress 5500 on index 6 sets a camera angle of 10°, the angle the assertions below
        // rotate by.
        compose.runOnUiThread { model.openParamEditor(6); model.onSeekProgress(5500); model.closeParamEditor(true) }
        val centre = model.rotationCenter
        val rotated = model.positiveAdjustment(PointF(centre.x + 100f, centre.y))
        // A point 100 units to the right of the centre turns by +10°, landing at (100·cos 10°,
        // 100·sin 10°) ≈ (98.48, 17.36) from the centre.
        assertEquals(centre.x + 100f * Math.cos(Math.toRadians(10.0)).toFloat(), rotated.x, 1e-3f)
        assertEquals(centre.y + 100f * Math.sin(Math.toRadians(10.0)).toFloat(), rotated.y, 1e-3f)
        // negativeAdjustment turns back by the same angle, returning the original point within
        // 1e-3.
        val back = model.negativeAdjustment(rotated)
        assertEquals(centre.x + 100f, back.x, 1e-3f)
        assertEquals(centre.y, back.y, 1e-3f)
    }
}
