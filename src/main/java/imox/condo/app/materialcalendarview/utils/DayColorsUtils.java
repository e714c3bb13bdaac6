/*
 * Styles the day labels of a calendar grid. setDayColors applies typeface, text color and
 * background drawable in one step. The two other helpers choose those arguments from
 * CalendarProperties. The selected day gets a circle drawable tinted with the selection color,
 * while days of the current month get a transparent background and turn bold when they match the
 * selected date.
 */
package imox.condo.app.materialcalendarview.utils;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.applandeo.materialcalendarview.utils.CalendarProperties;

import imox.condo.app.R;

import java.util.Calendar;

public class DayColorsUtils {

    /**
     * A null label is ignored. backgroundRes is passed to setBackgroundResource, so it must be a
     * drawable resource id, not a color.
     */
    public static void setDayColors(TextView day, @ColorInt int color, int typeface, int backgroundRes) {
        if (day == null) return;
        day.setTypeface(null, typeface);
        day.setTextColor(color);
        day.setBackgroundResource(backgroundRes);
    }

    public static void setSelectedDayColors(TextView dayLabel, CalendarProperties calendarProperties) {
        setDayColors(dayLabel, calendarProperties.getSelectionLabelColor(), Typeface.NORMAL, R.drawable.background_color_circle_selector);
        // Runs after setDayColors so the tint lands on the circle drawable just set, and MULTIPLY
        // blends it with that drawable's own colors. dayLabel must be non-null here, since
        // getBackground is called on it directly.
        dayLabel.getBackground().setColorFilter(calendarProperties.getSelectionColor(), PorterDuff.Mode.MULTIPLY);
    }

    public static void setCurrentMonthDayColors(Calendar currentSelectedDate, Calendar calendar, TextView day, CalendarProperties calendarProperties) {
        // Calendar.equals compares the exact instant and calendar settings, not only the date, so
        // both calendars need identical time fields for the bold style to apply.
        if (calendar.equals(currentSelectedDate)) {
            setDayColors(day, calendarProperties.getTodayLabelColor(), Typeface.BOLD, R.drawable.background_transparent);
        } else {
            setDayColors(day, calendarProperties.getDaysLabelsColor(), Typeface.NORMAL, R.drawable.background_transparent);
        }
    }
}
