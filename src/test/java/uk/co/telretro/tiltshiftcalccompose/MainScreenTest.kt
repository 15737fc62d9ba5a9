/*
 * Launches MainActivity under Robolectric and drives its toolbar, spinners, radio buttons, menu,
 * parameter panel and slider editor, checking both the view model's state and the hosted
 * CameraView. model, camera and state are getters, so every read fetches the activity-scoped
 * ViewModel, the first CameraView in the window and the latest UI state. Calls that change the
 * model from outside Compose are made through runOnUiThread.
 */
package uk.co.telretro.tiltshiftcalccompose

import android.app.Application
import android.content.Context
import android.hardware.SensorManager
import android.widget.RadioButton
import android.widget.Spinner
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import uk.co.telretro.tiltshiftcalccompose.view.CameraView
import kotlin.math.cos
import kotlin.math.sin

/** The screen's jobs, run through MainActivity as it starts. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule wraps the Compose rule, so FreshApp clears the factory and adds the rotation
     * sensor before the activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp(rotationSensor = true)).around(compose)

    private val model get() = ViewModelProvider(compose.activity)[TiltMainViewModel::class.java]
    private val camera get() = compose.activity.window.decorView.find<CameraView>()
    private val state get() = model.ui.value

    /**
     * Waits for idle at the end, so callers see the result of the menu action.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    /**
     * In window order, index 0 is the sensor spinner and index 1 is the lens spinner.
     */
    private fun spinners() = allViews(compose.activity.window.decorView).filterIsInstance<Spinner>()

    @Test
    fun startShowsToolbarAndLaidOutCameraWithTheLensDrawn() {
        compose.onNodeWithText("Sensor").assertExists()
        // Hosted texts in window order: the three mode radios, then the selections of the sensor
        // and lens spinners.
        assertEquals(
            listOf("PnZ", "FP1", "FP2", "24", "Canon TS-E 24mm f/3.5L II"),
            hostedViewTexts(compose.activity.window.decorView),
        )
        assertTrue(camera.width > 0 && camera.height > 0)
        // The defaults follow the default 24 mm lens: 24 mm, a focus of 3000 mm and its widest
        // stop, f/3.5.
        assertEquals(24.0, camera.getFocalLength(), 0.0)
        assertEquals(3000.0, camera.getFocusDistance(), 0.0)
        assertEquals(3.5, camera.getAperture(), 0.0)
    }

    @Test
    fun choosingALensFollowsItsDataAndIsRestoredOnTheNextStart() {
        // Index 10 is the 85 mm lens. Its focal length and its widest stop, f/2.8, reach the view,
        // and parameter 1, the focal length, is disabled.
        compose.runOnUiThread { spinners()[1].setSelection(10) }
        compose.waitForIdle()
        assertEquals("Nikon PC-E Micro 85mm f/2.8D", hostedViewTexts(compose.activity.window.decorView).last())
        assertEquals(85.0, camera.getFocalLength(), 0.0)
        assertEquals(2.8, camera.getAperture(), 0.0)
        assertEquals("85mm", model.paramValueForDisplay(1))
        assertFalse(state.paramEnabled[1])
        // Index 7 is the shift, and its upper label is this lens's fifth constructor value, 11.5
        // mm.
        model.openParamEditor(7)
        assertEquals("11.50mm", state.upperLabel)

        // A second model on the same Application reads the lens choice back, so selecting a lens
        // stores it.
        val nextStart = TiltMainViewModel(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(10, nextStart.ui.value.lensIndex)
        assertEquals(85.0, nextStart.ui.value.focalLength, 0.0)
    }

    @Test
    fun choosingTheSensorSizeReachesTheView() {
        // Spinner 0 sets the sensor: index 1 gives the view a sensor size of 36.
        compose.runOnUiThread { spinners()[0].setSelection(1) }
        compose.waitForIdle()
        assertEquals(1, state.sensorIndex)
        assertEquals(36, camera.sensorSize)
    }

    @Test
    fun modeRadiosSwitchBetweenPanningAndFocalPoints() {
        // Radios in window order: 0 is PnZ and 1 is FP1, as the start test's texts list them.
        val radios = allViews(compose.activity.window.decorView).filterIsInstance<RadioButton>()
        val lensX = camera.getRotationCenter().x
        compose.runOnUiThread { radios[1].performClick() }
        assertEquals(1, state.interactionMode)
        camera.drag(lensX + 200f, 100f, lensX + 300f, 100f)
        // In FP1, a 100 px drag to the right of the lens leaves the diagram where it was.
        assertEquals(lensX, camera.getRotationCenter().x, 0.01f)

        compose.runOnUiThread { radios[0].performClick() }
        assertEquals(0, state.interactionMode)
        camera.drag(lensX + 200f, 100f, lensX + 300f, 100f)
        // In PnZ, the same drag pans the diagram, lens included, by the full 100 px.
        assertEquals(lensX + 100f, camera.getRotationCenter().x, 0.01f)
    }

    @Test
    fun parameterPanelShowsTheEightValuesWithUnits() {
        compose.onNodeWithContentDescription("Open parameters").performClick()
        // The labels follow the parameter indices 0 to 7 that openParamEditor,
        // paramValueForDisplay and paramEnabled use. An untilted lens shows the Scheimpflug
        // distance as ∞.
        listOf(
            "Lens angle 0.00°", "Focal length 24mm", "Focus 3.00m", "Aperture f/3.5",
            "CoC 0.030mm", "Scheimpflug ∞", "Camera angle 0.00°", "Shift 0.00mm",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Focal length 24mm").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Close parameters").performClick()
        assertFalse(state.mainParamsPanelVisible)
    }

    @Test
    fun sliderAppliesAtOnceConfirmKeepsAndCancelRestores() {
        compose.onNodeWithContentDescription("Open parameters").performClick()
        compose.onNodeWithText("Lens angle 0.00°").performClick()
        assertEquals(0, state.editingParamIndex)
        assertEquals("-8.50°", state.lowerLabel)
        // The lens-angle slider runs from −8.50° in steps of 0.01°, so 0° is at progress 850.
        assertEquals(850, state.seekProgress)

        // (1350 − 850) × 0.01 = 5.00°, applied to the view before any confirm.
        compose.runOnUiThread { model.onSeekProgress(1350) }
        assertEquals(5.0, camera.getLensAngle(), 1e-9)
        // Closing with false restores the angle held when the editor opened and clears
        // editingParamIndex.
        compose.runOnUiThread { model.closeParamEditor(false) }
        assertEquals(0.0, camera.getLensAngle(), 0.0)
        assertNull(state.editingParamIndex)

        compose.runOnUiThread {
            model.openParamEditor(2)
            // The top of the focus slider is 5000 m, the upper end of the range that typed values
            // are checked against.
            model.onSeekProgress(FOCUS_STEPS)
            model.closeParamEditor(true)
        }
        assertEquals(5_000_000.0, camera.getFocusDistance(), 1e-3)
        assertEquals("5000.00m", model.paramValueForDisplay(2))

        compose.runOnUiThread {
            model.openParamEditor(4)
            // Progress 5 sets a 0.020 mm circle of confusion, and a fresh model reading it back
            // shows that confirmed values are stored.
            model.onSeekProgress(5)
            model.closeParamEditor(true)
        }
        val nextStart = TiltMainViewModel(ApplicationProvider.getApplicationContext<Application>())
        assertEquals("0.020mm", nextStart.paramValueForDisplay(4))
    }

    @Test
    fun typedValuesAreAppliedOrRefusedWithTheirMessage() {
        compose.runOnUiThread { model.openParamEditor(0) }
        // A refused entry returns its message and changes nothing; null means the value was
        // applied.
        assertEquals("Enter a value", model.tryApplySeekValueFromEdit(" "))
        assertEquals("Not a number", model.tryApplySeekValueFromEdit("4x"))
        assertEquals("Out of range: -8.50° to 8.50°", model.tryApplySeekValueFromEdit("9"))
        // −4.25° is in range: (−4.25 + 8.50)/0.01 = 425.
        compose.runOnUiThread { assertNull(model.tryApplySeekValueFromEdit("-4.25")) }
        assertEquals(-4.25, camera.getLensAngle(), 1e-9)
        assertEquals(425, state.seekProgress)

        compose.runOnUiThread { model.openParamEditor(3) }
        // A typed aperture must be one of the lens's stops, and 3.3 isn't one.
        assertEquals("This lens has no f/3.3", model.tryApplySeekValueFromEdit("3.3"))
        compose.runOnUiThread { assertNull(model.tryApplySeekValueFromEdit("8")) }
        assertEquals(8.0, camera.getAperture(), 0.0)
        assertEquals("8", model.formatSeekValueForEdit(8.0))

        // Focus is typed in metres and reaches the view in millimetres.
        compose.runOnUiThread { model.openParamEditor(2) }
        compose.runOnUiThread { assertNull(model.tryApplySeekValueFromEdit("-2")) }
        assertEquals(-2000.0, camera.getFocusDistance(), 0.0)
        assertEquals("Out of range: 0.25m to 5000.00m", model.tryApplySeekValueFromEdit("-0.1"))

        compose.runOnUiThread { model.openParamEditor(5) }
        assertEquals("0.17m", state.lowerLabel)
        compose.runOnUiThread { assertNull(model.tryApplySeekValueFromEdit("1")) }
        // A Scheimpflug point 1 m from a 24 mm lens tilts it by atan(0.024) ≈ 1.375°.
        assertEquals(Math.toDegrees(Math.atan(24.0 / 1000.0)), camera.getLensAngle(), 1e-6)
        assertEquals("1.00m", model.paramValueForDisplay(5))
    }

    @Test
    fun menuZeroesResetsAndOpensTheScenario() {
        compose.runOnUiThread {
            // Progress 1000 is a lens angle of 1.50°, and index 6 at 5500 is the 10° camera angle
            // that the touch tests rotate by, so both zero items have something to clear.
            model.openParamEditor(0); model.onSeekProgress(1000); model.closeParamEditor(true)
            model.openParamEditor(6); model.onSeekProgress(5500); model.closeParamEditor(true)
        }
        menu("Zero lens angle")
        assertEquals(0.0, camera.getLensAngle(), 0.0)
        menu("Zero camera angle")
        assertEquals(0.0, camera.getCameraAngle(), 0.0)

        compose.runOnUiThread {
            model.openParamEditor(3); model.onSeekProgress(4); model.closeParamEditor(true)
            model.openParamEditor(7); model.onSeekProgress(1500); model.closeParamEditor(true)
            // Aperture, shift and CoC are moved and the diagram is then panned, so reset has each
            // of them to undo.
            model.openParamEditor(4); model.onSeekProgress(0); model.closeParamEditor(true)
        }
        val lensX = camera.getRotationCenter().x
        camera.drag(lensX + 200f, 100f, lensX + 300f, 100f)
        menu("Reset all parameters")
        // Reset also puts the lens back where it was before the pan.
        assertEquals(lensX, camera.getRotationCenter().x, 0.01f)
        assertEquals(
            listOf("0.00°", "24mm", "3.00m", "f/3.5", "0.030mm", "∞", "0.00°", "0.00mm"),
            (0..7).map(model::paramValueForDisplay),
        )
        assertEquals(3.5, camera.getAperture(), 0.0)

        menu("Scenario")
        compose.onNodeWithText("Camera height mm").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertFalse(state.scenarioVisible)
    }

    @Test
    fun cameraAngleComesFromThePhonesPitchWhileTheSensorRuns() {
        assertFalse(state.setCameraAngleEnabled)
        // A turn of 70° about the phone's x axis reads as a pitch of 20°.
        val half = Math.toRadians(35.0)
        val sensorManager = compose.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR)!!
        // Sixty identical readings, each sent on the UI thread; the test relies only on sixty
        // being enough to enable the item.
        repeat(60) {
            val event = SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(sin(half).toFloat(), 0f, 0f, cos(half).toFloat())).build()
            compose.runOnUiThread { shadowOf(sensorManager).sendSensorEventToListeners(event) }
        }
        assertTrue(state.setCameraAngleEnabled)
        menu("Set camera angle")
        // Sets the camera angle from the last pitch reading: 20°, within 0.05°.
        assertEquals(20.0, camera.getCameraAngle(), 0.05)

        compose.activityRule.scenario.recreate()
        // After the activity is recreated, the item is disabled again.
        assertFalse(state.setCameraAngleEnabled)
    }

    @Test
    fun messageDialogShowsAndCloses() {
        // A zero first input makes the scenario refuse, and its message is shown in the dialog.
        compose.runOnUiThread { model.runScenario(0, 10f, 2f) }
        compose.onNodeWithText("Scenario inputs must be positive").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        assertNull(state.userMessage)
        compose.onNodeWithText("Scenario inputs must be positive").assertDoesNotExist()
    }

    private companion object {
        /**
         * The focus slider's top progress, which the slider test shows maps to 5,000,000 mm.
         */
        const val FOCUS_STEPS = 10000
    }
}
