// Stand-in for the vendor library (stubs/): crops the image from CropImage's extras without UI and returns a cache file; see README.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Decodes the source Uri, applies its EXIF rotation, center-crops to the aspect ratio (if set),
 * scales down to fit the requested size (if set), writes getCacheDir()/cropped-&lt;uuid&gt;.jpg and
 * finishes with RESULT_OK; on any failure it finishes with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent result = new Intent();
        try {
            // Unlike the library's CropImageActivity, which shows an interactive crop screen and
            // returns only after the user confirms (or cancels), this stub crops at once in
            // onCreate with no UI. It never reads the guidelines or auto-zoom extras, always takes
            // a centered window of the largest size the aspect ratio allows, and never finishes
            // with RESULT_CANCELED.
            Uri out = crop((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    in.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0), in.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0),
                    in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            result.putExtra(CropImage.EXTRA_RESULT_URI, out);
            result.setData(out);
            setResult(RESULT_OK, result);
        } catch (Exception | OutOfMemoryError e) {
            result.putExtra(CropImage.EXTRA_ERROR, e instanceof Exception ? (Exception) e : new Exception(e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, int reqW, int reqH, int ax, int ay) throws IOException {
        if (source == null) throw new IOException("No image to crop");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream is = open(source)) { BitmapFactory.decodeStream(is, null, o); }
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("Not a decodable image: " + source);
        int sample = 1; // keep the decoded image at least twice the requested size
        if (reqW > 0 && reqH > 0) {
            while (o.outWidth / (sample * 2) >= reqW * 2 && o.outHeight / (sample * 2) >= reqH * 2) sample *= 2;
        }
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream is = open(source)) { bmp = BitmapFactory.decodeStream(is, null, d); }
        if (bmp == null) throw new IOException("Could not decode " + source);

        int degrees = 0;
        try (InputStream is = open(source)) { degrees = new ExifInterface(is).getRotationDegrees(); } catch (IOException ignored) { }
        Matrix m = new Matrix();
        if (degrees != 0) m.postRotate(degrees);
        int w = degrees % 180 == 0 ? bmp.getWidth() : bmp.getHeight();
        int h = degrees % 180 == 0 ? bmp.getHeight() : bmp.getWidth();
        Bitmap rotated = degrees == 0 ? bmp : Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);

        int cw = w, ch = h;
        if (ax > 0 && ay > 0) {
            if ((long) w * ay > (long) h * ax) cw = Math.max(1, Math.round(h * (float) ax / ay));
            else ch = Math.max(1, Math.round(w * (float) ay / ax));
        }
        Bitmap cropped = Bitmap.createBitmap(rotated, (w - cw) / 2, (h - ch) / 2, cw, ch);
        if (reqW > 0 && reqH > 0 && (cw > reqW || ch > reqH)) {
            float scale = Math.min(reqW / (float) cw, reqH / (float) ch);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cw * scale)), Math.max(1, Math.round(ch * scale)), true);
        }

        File file = new File(getCacheDir(), "cropped-" + UUID.randomUUID() + ".jpg");
        try (OutputStream os = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("Could not write " + file);
        }
        return Uri.fromFile(file);
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) throw new IOException("Cannot open " + uri);
        return is;
    }
}
