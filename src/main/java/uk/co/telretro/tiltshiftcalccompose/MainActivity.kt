/*
 * Starts the app by enabling edge-to-edge drawing and then showing TiltMainScreen as the Compose
 * content.
 */
package uk.co.telretro.tiltshiftcalccompose

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import uk.co.telretro.tiltshiftcalccompose.ui.TiltMainScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TiltMainScreen()
        }
    }
}
