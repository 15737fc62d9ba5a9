package uk.co.telretro.tiltshiftcalccompose.native_

/**
 * Native bridge placeholder; the native library is always reported as not loaded.
 */
object TiltCalcNativeBridge {
    const val LIB_NAME = "tiltshiftcalc"

    /**
     * Always false, so LIB_NAME is never loaded by this object.
     */
    val isNativeLibraryLoaded: Boolean
        get() = false
}
