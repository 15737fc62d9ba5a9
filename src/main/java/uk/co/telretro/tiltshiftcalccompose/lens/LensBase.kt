/*
 * Describes a lens by name, focal range, aperture list, and tilt and shift limits; the secondary
 * constructor makes a fixed lens with equal minimum and maximum focal length.
 */
package uk.co.telretro.tiltshiftcalccompose.lens

open class LensBase(
    val name: String,
    val minFocalLength: Int,
    val maxFocalLength: Int,
    val apertures: DoubleArray,
    val maxAngle: Double,
    val maxShift: Double,
) {
    constructor(
        name: String,
        focalLength: Int,
        apertures: DoubleArray,
        maxAngle: Double,
        maxShift: Double,
    ) : this(name, focalLength, focalLength, apertures, maxAngle, maxShift)

    override fun toString(): String = name

    /**
     * Equality and hash use only the name, so two lenses with the same name count as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is LensBase && other.name == name

    override fun hashCode(): Int = name.hashCode()
}
