package org.bralalio.compatibility;

/**
 * This interface is used to interoperate {@link CompatibilityScaleGestureDetector} on all
 * version of Android.
 */
public interface CompatibilityScaleGestureListener{
    /**
     * Called by the detector on each scale step; the listener reads the current scale state from
     * the detector it is given.
     */
    boolean onScale(CompatibilityScaleGestureDetector detector);
}
