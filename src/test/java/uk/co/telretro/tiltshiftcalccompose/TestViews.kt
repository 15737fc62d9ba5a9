/*
 * Finds views and sends touches for the Robolectric tests. allViews lists the root and then each
 * child's subtree in child order, and both hostedViewTexts and find filter that list; find throws
 * NoSuchElementException when no view of the type exists. drag sends its events straight to the
 * view's dispatchTouchEvent.
 */
package uk.co.telretro.tiltshiftcalccompose

import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView

/** Every view under [root], depth first. */
fun allViews(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

/** The texts of the Android views that the Compose screen hosts: radio buttons and spinners. */
fun hostedViewTexts(root: View): List<String> = allViews(root).mapNotNull {
    // A spinner gives its selected item, or nothing when none is selected. TextViews whose direct
    // parent is a spinner are skipped, so a selection isn't listed twice.
    when (it) {
        is Spinner -> it.selectedItem?.toString()
        is TextView -> if (it.parent !is Spinner) it.text.toString() else null
        else -> null
    }
}

inline fun <reified T : View> View.find(): T = allViews(this).filterIsInstance<T>().first()

/** A one-finger drag, as the screen would deliver it. */
fun android.view.View.drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
    // All three events share one down time and are 10 ms apart, and the single move carries the
    // whole displacement.
    val t = android.os.SystemClock.uptimeMillis()
    listOf(
        android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0),
        android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0),
        android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, toX, toY, 0),
    ).forEach { dispatchTouchEvent(it) }
}
