/*
 * Pairs a calendar date with the view that shows it, so a selection can be matched by date alone
 * while setView swaps its view.
 */
package imox.condo.app.materialcalendarview.utils;

import android.view.View;

import androidx.annotation.Nullable;

import java.util.Calendar;

public class SelectedDay {

    private final Calendar mCalendar;
    private View mView;

    public SelectedDay(Calendar calendar) {
        mCalendar = calendar;
    }

    public SelectedDay(View view, Calendar calendar) {
        this.mView = view;
        this.mCalendar = calendar;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        this.mView = view;
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * Two SelectedDay objects are equal when their calendars are equal, whatever their views hold;
     * any other type falls back to Object identity.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SelectedDay) {
            return getCalendar().equals(((SelectedDay) obj).getCalendar());
        }
        return super.equals(obj);
    }
}
