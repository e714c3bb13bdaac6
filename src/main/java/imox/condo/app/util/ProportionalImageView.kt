/*
 * Measures the height as the given width times the drawable's intrinsic height over its intrinsic
 * width, ignoring the height spec. Without a drawable of positive size it measures normally.
 */
package imox.condo.app.util

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose height follows its width in the drawable's aspect ratio.
 */
class ProportionalImageView @JvmOverloads constructor(
        ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(ctx, attrs, defStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = drawable
        if (d != null && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // For example, width 300 with a 200x100 drawable gives 150.
            val h = w * d.intrinsicHeight / d.intrinsicWidth
            setMeasuredDimension(w, h)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
