/*
 * Builds the app's lens list. Each class passes LensBase a display name, a focal length in mm, an
 * aperture array cut from one ascending third-stop table, and two limits. The tests show the
 * fourth limit bounding the lens-angle editor (±8.50° for the default 24 mm lens) and the fifth
 * bounding the shift editor (11.50 mm for the 85 mm lens).
 */
package uk.co.telretro.tiltshiftcalccompose.lens

/**
 * F-numbers in third stops, ascending as the scenario's search needs them.
 */
private val THIRD_STOPS = doubleArrayOf(
    1.4, 1.6, 1.8, 2.0, 2.2, 2.5, 2.8, 3.2, 3.5, 4.0, 4.5, 5.0, 5.6, 6.3, 7.1, 8.0, 9.0,
    10.0, 11.0, 13.0, 14.0, 16.0, 18.0, 20.0, 22.0, 25.0, 29.0, 32.0, 36.0, 40.0, 45.0, 51.0,
    57.0, 64.0,
)

/**
 * Both ends are inclusive and are matched exactly against table entries, so thirdStops(3.5, 22.0)
 * keeps the 17 values from 3.5 to 22.0 in table order, and a bound that isn't in the table is
 * never included.
 */
private fun thirdStops(widest: Double, narrowest: Double): DoubleArray =
    THIRD_STOPS.filter { it in widest..narrowest }.toDoubleArray()

class Canon17 : LensBase("Canon TS-E 17mm f/4L", 17, thirdStops(4.0, 22.0), 6.5, 12.0)

class Canon24 : LensBase("Canon TS-E 24mm f/3.5L II", 24, thirdStops(3.5, 22.0), 8.5, 12.0)

class Canon45 : LensBase("Canon TS-E 45mm f/2.8", 45, thirdStops(2.8, 22.0), 8.0, 11.0)

class Canon50 : LensBase("Canon TS-E 50mm f/2.8L Macro", 50, thirdStops(2.8, 32.0), 8.5, 12.0)

class Canon90Old : LensBase("Canon TS-E 90mm f/2.8", 90, thirdStops(2.8, 32.0), 8.0, 11.0)

class Canon90New : LensBase("Canon TS-E 90mm f/2.8L Macro", 90, thirdStops(2.8, 32.0), 10.0, 12.0)

class Canon135 : LensBase("Canon TS-E 135mm f/4L Macro", 135, thirdStops(4.0, 32.0), 10.0, 12.0)

class Nikon19 : LensBase("Nikon PC 19mm f/4E ED", 19, thirdStops(4.0, 32.0), 7.5, 12.0)

class Nikon24 : LensBase("Nikon PC-E 24mm f/3.5D ED", 24, thirdStops(3.5, 32.0), 8.5, 11.5)

class Nikon45 : LensBase("Nikon PC-E Micro 45mm f/2.8D ED", 45, thirdStops(2.8, 32.0), 8.5, 11.5)

class Nikon85 : LensBase("Nikon PC-E Micro 85mm f/2.8D", 85, thirdStops(2.8, 45.0), 8.5, 11.5)

class Samyang24 : LensBase("Samyang T-S 24mm f/3.5 ED AS UMC", 24, thirdStops(3.5, 22.0), 8.5, 12.0)

/** The only lens with a focal-length range; plain defaults, wide enough for a view camera. */
class CustomLens : LensBase("Custom", 10, 300, thirdStops(2.8, 64.0), 30.0, 30.0)
