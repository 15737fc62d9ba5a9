/*
 * Converts between degrees and radians using kotlin.math.PI; 180° gives π.
 */
package uk.co.telretro.tiltshiftcalccompose.math

import kotlin.math.PI

fun toRadians(degrees: Double) = degrees * PI / 180.0
fun toDegrees(radians: Double) = radians * 180.0 / PI
