/*
 * main runs the single test through JUnitCore, prints each failure's trace and exits with 0 on
 * success or 1 otherwise, so a caller can read the outcome from the exit code. The test waits
 * until Compose is idle, so that the first frame is composed before it is dumped.
 */
package uk.co.telretro.tiltshiftcalccompose

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith

/**
 * The app's start here: launches MainActivity under Robolectric as the launcher would and prints
 * what its first frame shows. Run by `mvn -q test-compile exec:exec@run-app`; its name keeps it out
 * of the test suite.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        // Int.MAX_VALUE lifts the depth limit, so no nested node is left out of the dump.
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        println("Android views: " + hostedViewTexts(rule.activity.window.decorView))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
