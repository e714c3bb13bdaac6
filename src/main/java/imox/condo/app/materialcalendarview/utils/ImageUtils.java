/*
 * Loads a drawable resource into an ImageView through Glide; an id of 0 returns early and leaves
 * the view untouched.
 */
package imox.condo.app.materialcalendarview.utils;

import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;

public class ImageUtils {

    public static void loadResource(ImageView imageView, @DrawableRes int resId) {
        if (resId == 0) return;
        Glide.with(imageView.getContext()).load(resId).into(imageView);
    }
}
