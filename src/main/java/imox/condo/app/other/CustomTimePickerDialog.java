/*
 * A Holo-styled time picker dialog whose minute spinner steps by a fixed interval.
 * onAttachedToWindow finds the platform's minute NumberPicker and TimePicker by id and relabels
 * the spinner so each position stands for one step. Once that lookup succeeds, mTimePicker is set
 * and minutes travel as step indexes: the constructor and updateTime divide them on the way in,
 * and onClick multiplies them back. If the lookup fails, onTimeChanged instead snaps raw minutes
 * to the interval.
 */
package imox.condo.app.other;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.text.DecimalFormat;

public class CustomTimePickerDialog extends TimePickerDialog {

    private final OnTimeSetListener mTimeSetListener;
    private TimePicker mTimePicker;
    private NumberPicker minutePicker;
    private static final DecimalFormat FORMATTER = new DecimalFormat("00");
    /**
     * Step size in minutes. 60 divided by it sets the spinner length, so an interval that does not
     * divide 60 drops the last partial step: with 7 there are 8 entries, from 0 to 49.
     */
    private int TIME_PICKER_INTERVAL = 1;
    /**
     * Set while onTimeChanged writes a snapped minute back, so the change callback that write
     * triggers is ignored instead of snapping again.
     */
    private boolean mIgnoreEvent = false;

    /**
     * pickerInterval must be at least 1, since the minute arithmetic divides and takes a remainder
     * by it. The Holo theme keeps the dialog in spinner style, with the minute NumberPicker looked
     * up in onAttachedToWindow. As in updateTime, the minute is handed over as its step index.
     */
    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView, int pickerInterval) {
        super(context, THEME_HOLO_LIGHT, listener, hourOfDay, minute / pickerInterval, is24HourView);
        TIME_PICKER_INTERVAL = pickerInterval;
        this.mTimeSetListener = listener;
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        if (mTimePicker != null) {
            super.onTimeChanged(timePicker, hourOfDay, minute);
        } else {
            if (mIgnoreEvent) {
                return;
            }
            // Example with interval 15: minute 16 is one past the floor of 15, so it jumps up to
            // 30 as a spinner increment, while 29 falls back to 15 as a decrement. 46 would reach
            // 60 and wraps to 0.
            if (minute % TIME_PICKER_INTERVAL != 0) {
                int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
                minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
                if (minute == 60) minute = 0;
                mIgnoreEvent = true;
                timePicker.setCurrentMinute(minute);
                mIgnoreEvent = false;
            }
        }
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        if (mTimePicker != null) {
            mTimePicker.setCurrentHour(hourOfDay);
            // Converts a real minute to its step index: 35 with interval 15 selects index 2, which
            // is shown as 30.
            mTimePicker.setCurrentMinute(minuteOfHour / TIME_PICKER_INTERVAL);
        } else {
            super.updateTime(hourOfDay, minuteOfHour / TIME_PICKER_INTERVAL);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                // If cancel throws, the exception is swallowed and the break reaches the default
                // handling below.
                try {
                    cancel();
                    return;
                } catch (Exception ignored) {
                }
                break;
            case BUTTON_POSITIVE:
                try {
                    // Multiplies the selected step index back into minutes, so index 3 with
                    // interval 15 reports 45. Without the custom picker, the default handling
                    // reports the raw minute instead.
                    if (mTimeSetListener != null && mTimePicker != null) {
                        mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                                mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
                    } else
                        super.onClick(dialog, which);
                    return;
                } catch (Exception ignored) {
                }
                break;
            default:
                return;
        }
        // Fall back to the default handling when the custom handling failed
        super.onClick(dialog, which);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {

            String[] displayedValues = new String[60 / TIME_PICKER_INTERVAL];
            for (int i = 0; i < displayedValues.length; i++) {
                displayedValues[i] = FORMATTER.format(i * TIME_PICKER_INTERVAL);
            }

            // The spinner children are looked up by name in the android package. On layouts
            // without them, mTimePicker stays null and the fallback snapping in onTimeChanged
            // applies.
            int idMin = Resources.getSystem().getIdentifier("minute", "id", "android");
            View min = this.findViewById(idMin);
            int idPicker = Resources.getSystem().getIdentifier("timePicker", "id", "android");
            View picker = this.findViewById(idPicker);
            if (min != null && min instanceof NumberPicker) if (picker != null && picker instanceof TimePicker) {
                mTimePicker = (TimePicker) picker;
                minutePicker = (NumberPicker) min;
                // The range is set before the labels because NumberPicker requires the
                // displayed-values array to cover the whole range from min to max.
                minutePicker.setMinValue(0);
                minutePicker.setMaxValue(displayedValues.length - 1);
                minutePicker.setDisplayedValues(displayedValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
