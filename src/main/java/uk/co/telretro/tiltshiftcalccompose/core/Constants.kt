/*
 * Shared numbers; INFINITY is the far point DepthOfField stores when sharpness reaches infinity.
 */
package uk.co.telretro.tiltshiftcalccompose.core

object Constants {
    const val MARGIN = 20.0
    const val INFINITY = 99999999999.0
}
