/*
 * A mutable pair of a gamma value and a flag marking it infinite.
 */
package uk.co.telretro.tiltshiftcalccompose.core

class Gamma {
    var mGamma = 0.0
    var isInfinite = false
}
