/*
 * Meant as the outer rule of a RuleChain, so before() finishes ahead of the activity launch. The
 * factory's cache is a private static field, so it is cleared by reflection with a null receiver.
 * If that field is absent, getDeclaredField throws and the test fails before launch.
 */
package uk.co.telretro.tiltshiftcalccompose

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/**
 * Runs before the activity starts. Robolectric makes a new Application for each test, while
 * lifecycle's AndroidViewModelFactory keeps the first one it saw: this forgets it. With
 * [rotationSensor] the shadow sensor manager gets a rotation-vector sensor, as a phone has.
 */
class FreshApp(private val rotationSensor: Boolean = false) : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        // The sensor is added to the current test's Application, because the manager is fetched
        // from it.
        if (rotationSensor) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.getSystemService(SensorManager::class.java))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        }
    }
}
