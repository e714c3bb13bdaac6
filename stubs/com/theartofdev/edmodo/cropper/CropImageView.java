// Stand-in for the vendor library (stubs/): holds only the Guidelines enum the app passes to CropImage; see README.
package com.theartofdev.edmodo.cropper;

/** Only the {@link Guidelines} option type; the crop itself is done by {@link CropImageActivity}. */
public final class CropImageView {

    private CropImageView() {}

    /** Whether crop guidelines are shown; accepted and ignored (the stand-in crops without a UI). */
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
