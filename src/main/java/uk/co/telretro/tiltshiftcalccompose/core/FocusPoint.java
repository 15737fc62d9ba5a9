/*
 * Extends the platform's float point with one boolean that starts false and changes only through
 * setInfinite, while x and y stay with PointF.
 */
package uk.co.telretro.tiltshiftcalccompose.core;

import android.graphics.PointF;

/**
 * A point of the depth of field, flagged when it lies at infinity. Kotlin reads and sets the flag
 * as the property isInfinite, or calls isInfinite().
 */
public class FocusPoint extends PointF {
    private boolean mInfinite;

    public boolean isInfinite() {
        return mInfinite;
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
    }
}
