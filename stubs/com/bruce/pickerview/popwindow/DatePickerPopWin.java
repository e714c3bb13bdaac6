// Stand-in for the vendor library (stubs/): a bottom date picker (year/month/day wheels, confirm/cancel); see README.
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

/**
 * {@link #showPopWin(Activity)} shows a bottom dialog with NumberPicker wheels (day/month/year when
 * showDayMonthYear, else year/month/day) set to dateChose; confirm reports (year, month 1-12, day,
 * "yyyy-MM-dd") and dismisses, cancel just dismisses.
 */
public class DatePickerPopWin {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    private final Builder b;
    private Dialog dialog;
    private NumberPicker yearPicker, monthPicker, dayPicker;

    private DatePickerPopWin(Builder builder) { b = builder; }

    public static class Builder {
        private final Context context;
        private final OnDatePickedListener listener;
        private String textConfirm = "OK", textCancel = "Cancel", dateChose;
        private int btnTextSize = 16, viewTextSize = 25, colorCancel, colorConfirm;
        private int minYear = 1900, maxYear = 2100;
        private boolean showDayMonthYear;

        public Builder(Context context, OnDatePickedListener listener) { this.context = context; this.listener = listener; }

        public Builder textConfirm(String s) { textConfirm = s; return this; }
        public Builder textCancel(String s) { textCancel = s; return this; }
        public Builder btnTextSize(int sp) { btnTextSize = sp; return this; }
        public Builder viewTextSize(int sp) { viewTextSize = sp; return this; }
        /** A colour int, or a colour resource id (the app passes R.color ids). */
        public Builder colorCancel(int c) { colorCancel = c; return this; }
        public Builder colorConfirm(int c) { colorConfirm = c; return this; }
        public Builder minYear(int y) { minYear = y; return this; }
        public Builder maxYear(int y) { maxYear = y; return this; }
        public Builder showDayMonthYear(boolean b) { showDayMonthYear = b; return this; }
        /** Initial date, "yyyy-MM-dd"; today when null or unparsable. */
        public Builder dateChose(String s) { dateChose = s; return this; }
        public DatePickerPopWin build() { return new DatePickerPopWin(this); }
    }

    public void showPopWin(Activity activity) {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR), m = cal.get(Calendar.MONTH) + 1, d = cal.get(Calendar.DAY_OF_MONTH);
        try {
            String[] p = b.dateChose.trim().split("-");
            int py = Integer.parseInt(p[0]), pm = Integer.parseInt(p[1]), pd = Integer.parseInt(p[2]);
            if (pm >= 1 && pm <= 12 && pd >= 1 && pd <= 31) { y = py; m = pm; d = pd; }
        } catch (RuntimeException ignored) { } // null or not yyyy-MM-dd: today
        yearPicker = wheel(activity, Math.min(b.minYear, y), Math.max(Math.max(b.maxYear, b.minYear), y), y);
        monthPicker = wheel(activity, 1, 12, m);
        dayPicker = wheel(activity, 1, daysIn(y, m), Math.min(d, daysIn(y, m)));
        NumberPicker.OnValueChangeListener fix = (picker, o, n) -> dayPicker.setMaxValue(daysIn(yearPicker.getValue(), monthPicker.getValue()));
        yearPicker.setOnValueChangedListener(fix);
        monthPicker.setOnValueChangedListener(fix);

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        NumberPicker[] order = b.showDayMonthYear ? new NumberPicker[]{dayPicker, monthPicker, yearPicker}
                : new NumberPicker[]{yearPicker, monthPicker, dayPicker};
        for (NumberPicker np : order) wheels.addView(np, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button cancel = button(activity, b.textCancel, b.colorCancel);
        Button confirm = button(activity, b.textConfirm, b.colorConfirm);
        cancel.setOnClickListener(v -> dismissPopWin());
        confirm.setOnClickListener(v -> confirm());
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(cancel);
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(confirm);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(bar);
        root.addView(wheels);

        // This stub shows a plain Dialog pinned to the bottom of the window, with no slide-in
        // animation. The library's DatePickerPopWin is itself a PopupWindow, which showPopWin
        // slides up from the bottom.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /** Reports the wheels' date to the listener and dismisses. */
    public void confirm() {
        for (NumberPicker np : new NumberPicker[]{yearPicker, monthPicker, dayPicker}) np.clearFocus();
        int y = yearPicker.getValue(), m = monthPicker.getValue(), d = dayPicker.getValue();
        dismissPopWin();
        if (b.listener != null) b.listener.onDatePickCompleted(y, m, d, String.format(Locale.US, "%04d-%02d-%02d", y, m, d));
    }

    public void dismissPopWin() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private static int daysIn(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private NumberPicker wheel(Context ctx, int min, int max, int value) {
        NumberPicker np = new NumberPicker(ctx);
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(value);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker has setTextSize only from API 29, so on older devices this stub ignores
        // viewTextSize. The library applies the size to its wheels on every API level.
        if (Build.VERSION.SDK_INT >= 29) {
            np.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, b.viewTextSize, ctx.getResources().getDisplayMetrics()));
        }
        return np;
    }

    private Button button(Context ctx, String text, int color) {
        Button btn = new Button(ctx);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setBackgroundColor(0);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.btnTextSize);
        if (color != 0) {
            try {
                btn.setTextColor(ContextCompat.getColor(ctx, color));
            } catch (Resources.NotFoundException notAResource) {
                btn.setTextColor(color);
            }
        }
        return btn;
    }
}
