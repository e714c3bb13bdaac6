// Stand-in for the vendor library (stubs/): builder that starts CropImageActivity and reads its result; see README.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_AUTO_ZOOM = "CROP_IMAGE_EXTRA_AUTO_ZOOM";
    static final String EXTRA_REQ_WIDTH = "CROP_IMAGE_EXTRA_REQ_WIDTH";
    static final String EXTRA_REQ_HEIGHT = "CROP_IMAGE_EXTRA_REQ_HEIGHT";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {}

    /** Starts building a crop of the image at {@code uri}. */
    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    /** The result CropImageActivity returned in {@code data}; null when there is no data (e.g. cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_ERROR);
        return new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private boolean autoZoom = true;
        private int reqWidth, reqHeight, aspectX, aspectY;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;

        ActivityBuilder(Uri source) { this.source = source; }

        public ActivityBuilder setAutoZoomEnabled(boolean enabled) { autoZoom = enabled; return this; }

        /** The output is scaled down, keeping its proportions, to fit inside width x height. */
        public ActivityBuilder setRequestedSize(int width, int height) { reqWidth = width; reqHeight = height; return this; }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines g) { guidelines = g; return this; }

        /** The image is center-cropped to x:y. */
        public ActivityBuilder setAspectRatio(int x, int y) { aspectX = x; aspectY = y; return this; }

        public Intent getIntent(Context context) {
            Intent i = new Intent(context, CropImageActivity.class);
            i.putExtra(EXTRA_SOURCE, source);
            i.putExtra(EXTRA_AUTO_ZOOM, autoZoom);
            i.putExtra(EXTRA_REQ_WIDTH, reqWidth);
            i.putExtra(EXTRA_REQ_HEIGHT, reqHeight);
            i.putExtra(EXTRA_ASPECT_X, aspectX);
            i.putExtra(EXTRA_ASPECT_Y, aspectY);
            i.putExtra(EXTRA_GUIDELINES, guidelines == null ? null : guidelines.name());
            return i;
        }

        /** Starts CropImageActivity for result {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}. */
        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) { this.uri = uri; this.error = error; }

        /** The cropped JPEG (a file: Uri in the cache dir); null on error. */
        public Uri getUri() { return uri; }

        public Exception getError() { return error; }

        public boolean isSuccessful() { return error == null; }
    }
}
