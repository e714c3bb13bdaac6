// Stand-in for the vendor library (stubs/): a TextView that types its text one character at a time; see README.
package com.hanks.htextview.typer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** {@link #animateText} shows the text one more character every {@link #CHAR_DELAY_MS} ms, restarting on each call. */
public class TyperTextView extends AppCompatTextView {

    public static final long CHAR_DELAY_MS = 80;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence target = "";
    private int shown;

    private final Runnable typeNext = new Runnable() {
        @Override
        public void run() {
            if (shown >= target.length()) return;
            shown++;
            setText(target.subSequence(0, shown));
            if (shown < target.length()) handler.postDelayed(this, CHAR_DELAY_MS);
        }
    };

    public TyperTextView(Context context) { super(context); }

    public TyperTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public TyperTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void animateText(CharSequence text) {
        handler.removeCallbacks(typeNext);
        target = text == null ? "" : text;
        shown = 0;
        setText("");
        if (target.length() > 0) handler.postDelayed(typeNext, CHAR_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop typing and leave the whole text in place.
        if (shown < target.length()) {
            handler.removeCallbacks(typeNext);
            shown = target.length();
            setText(target);
        }
        super.onDetachedFromWindow();
    }
}
