/*
 * Builds a new list of lens objects on each call, in this fixed order.
 */
package uk.co.telretro.tiltshiftcalccompose.lens

fun defaultLensList(): List<LensBase> = listOf(
    Canon17(),
    Canon24(),
    Canon45(),
    Canon50(),
    Canon90Old(),
    Canon90New(),
    Canon135(),
    Nikon19(),
    Nikon24(),
    Nikon45(),
    Nikon85(),
    Samyang24(),
    CustomLens(),
)
