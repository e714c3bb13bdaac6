/*
 * Lets a user create, edit or view a booking of a common space, stored as a document in the
 * Firestore "Tickets" collection. onCreate reads the space's hours, limits and booking windows
 * from the intent extras. It loads an existing ticket when an item id is given, then wires the
 * date and time pickers. Each picked time goes through validateTime, which checks it against the
 * space's general hours and then the per-weekday schedules, and for a start time may fill in the
 * end from the day's usage limit. Saving runs saveData's booking-window check, then ValidDates'
 * overlap query, then updateFireStore's field checks and write, all sharing the two working
 * calendars and their startDate/endDate snapshots.
 */
package imox.condo.app.reservations

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bruce.pickerview.popwindow.DatePickerPopWin
import com.google.firebase.firestore.FirebaseFirestore
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.DayOfWeekConfig
import imox.condo.app.entity.Incident
import imox.condo.app.entity.ticketCore
import imox.condo.app.entity.ticketReservacion
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn
import imox.condo.app.other.CustomTimePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EditEventActivity : BaseActivity() {
    private lateinit var mTitle: TextView
    private lateinit var mStartDate: TextView
    private lateinit var mStartTime: TextView
    private lateinit var mEndDate: TextView
    private lateinit var mEndTime: TextView
    /**
     * Hours in "h:mm" form with an optional am/pm marker; validateTime reads only the digits
     * before the colon and adds 12 when the text holds a "p".
     */
    private var closingTime: String? = null
    private var openingTime: String? = null
    /**
     * Assigned only when the intent carries extras; its ids and names are copied onto the ticket
     * and used in the overlap query.
     */
    private lateinit var condo: Condo
    /**
     * Null or empty means a new booking; otherwise it is the Firestore document id to load and
     * overwrite.
     */
    private var itemId: String? = null
    /**
     * When true, getData disables every field and shows the status, and the save menu is not
     * inflated.
     */
    private var viewOnly: Boolean = false
    /**
     * The ticket being built; in edit mode it is replaced by the loaded document, so its id is
     * kept on save.
     */
    private var theEvent: ticketReservacion? = null
    /**
     * Snapshots of the working calendars, taken only after a pick is accepted; saveData,
     * ValidDates and updateFireStore read these rather than the calendars.
     */
    private var startDate: Date = Date()
    private var endDate: Date = Date()
    /**
     * Working calendars that the pickers edit field by field; myCalendarStart's weekday chooses
     * the schedule for both start and end times.
     */
    private var myCalendarStart = Calendar.getInstance()
    private var myCalendarEnd = Calendar.getInstance()
    /**
     * Both are filters in the overlap query, and commonSpace is also written to the ticket.
     */
    private var realEstate = ""
    private var commonSpace = ""
    /**
     * Number of overlapping bookings that makes a slot full in ValidDates; validateTime and
     * validateDayOfWeekSchedule rewrite it for each accepted hour.
     */
    private var reservationLimit = 1
    /**
     * Minimum hours ahead of now a booking must start; weekday configs may override it.
     */
    private var reservationTerm = 24
    /**
     * Maximum hours ahead of now a booking may reach; 2400 is shown to the user as 100 days.
     */
    private var reservationTermUp = 2400
    /**
     * Turns a day into an eight-digit yyyyMMdd number, so later days give larger numbers and
     * Firestore can range-query start_number.
     */
    private var sdf2 = SimpleDateFormat("yyyyMMdd", Locale.US)
    private lateinit var mStatus: TextView
    /**
     * Day preset by the caller; both dates start on it so the user only needs to pick times.
     */
    private var lastClickedDate: Date = Date()
    /**
     * The limit from the extras, restored by validateTime when an hour lies in the general hours
     * but outside the special window.
     */
    private var reservationLimitNormal = 1


    /**
     * Reads the extras, decides insert or edit mode, and wires the pickers; the layout must be set
     * before any view is looked up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_event)
        val toolbar: Toolbar = findViewById(R.id.back_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(
            resources.getString(R.string.edit_event_title)
        )
        // Show back button
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mTitle = findViewById(R.id.titleId)
        mStartDate = findViewById(R.id.startDateId)
        mStartTime = findViewById(R.id.startTimeId)
        mEndDate = findViewById(R.id.endDateId)
        // The end date follows the start date, which the start date picker copies into it; the
        // user does not pick it.
        mEndDate.setEnabled(false)
        mEndDate.setClickable(false)
        mEndTime = findViewById(R.id.endTimeId)
        mStatus = findViewById(R.id.statusId)
        val bioBundle = intent.extras
        if (bioBundle != null) {
            // Both ids are required: a bundle without them throws here.
            realEstate = bioBundle.getString("realEstateId")!!
            commonSpace = bioBundle.getString("commonSpaceId")!!
            openingTime = bioBundle.getString("opening_time")
            closingTime = bioBundle.getString("closing_time")
            itemId = bioBundle.getString("itemId")
            reservationLimit = bioBundle.getInt("reservationLimit", 1)
            reservationTerm = bioBundle.getInt("reservationTerm", 24)
            reservationTermUp = bioBundle.getInt("reservationTermUp", 2400)
            reservationLimitNormal = reservationLimit
            // The condo arrives as a bundle object and is cast back; a missing entry fails the
            // cast.
            condo = bioBundle.get("condo") as Condo

            if (bioBundle.containsKey("lastClickedDate")) {
                lastClickedDate = bioBundle.get("lastClickedDate") as Date
                startDate = lastClickedDate
                endDate = lastClickedDate
                myCalendarStart.time = lastClickedDate
                myCalendarEnd.time = lastClickedDate
                updateLabel(mStartDate, startDate)
                updateLabel(mEndDate, endDate)
            }

            viewOnly = bioBundle.getBoolean("viewOnly", false)
            // No id means a fresh empty ticket; an id triggers an asynchronous load, so the fields
            // fill in only when Firestore answers.
            if (itemId.isNullOrEmpty()) {
                editMode = MODE_INSERT
                theEvent = ticketReservacion()
            } else {
                editMode = MODE_EDIT
                getData()
            }
        } else theEvent = ticketReservacion()

        // Only a positive interval replaces the default step of 1 minute; a null or zero interval
        // keeps it.
        Global.common_space_selected?.interval.let {
            if (it != null && it > 0)
                newInterval = it
        }
        // The listeners read newInterval, hora and minuto when clicked, not when wired.
        SetDateAndTimePickers()
    }

    /**
     * editMode starts at 1, so a screen is treated as an insert until onCreate switches it.
     */
    companion object {
        private const val MODE_INSERT = 1
        private const val MODE_EDIT = 2
    }

    /**
     * The toolbar's up arrow acts exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Wires the four pickers; each time pick converts the 24-hour value from the dialog to 12-hour
     * plus am/pm, and validateTime converts it back.
     */
    private fun SetDateAndTimePickers() {
        Log.i("Minuto:", minuto.toString())
        mStartDate.setOnClickListener(View.OnClickListener {
            closeSoftKeyboard(it)
            // The picker gives a 1-based month and Calendar wants a 0-based one, so a picked March
            // arrives as 3 and is stored as 2.
            val currenttDateStart = DatePickerPopWin.Builder(this
            ) { year, month, day, dateDesc ->
                myCalendarStart[Calendar.YEAR] = year
                myCalendarStart[Calendar.MONTH] = month - 1
                myCalendarStart[Calendar.DAY_OF_MONTH] = day

                myCalendarStart[Calendar.HOUR] = 0
                myCalendarStart[Calendar.MINUTE] = 0
                myCalendarStart[Calendar.SECOND] = 0
                myCalendarStart[Calendar.MILLISECOND] = 0

                // Both times are cleared because they were checked against the old day's weekday
                // schedule and must be picked again.
                mStartTime.text = ""
                mEndTime.text = ""
                mEndTime.isEnabled = true
                // This is the only place the end date changes, since its own picker view is
                // disabled.
                myCalendarEnd.time = myCalendarStart.time
                updateLabel(mStartDate, myCalendarStart.time)
                updateLabel(mEndDate, myCalendarStart.time)
                startDate = myCalendarStart.time
                endDate = myCalendarEnd.time
            }
                ?.textConfirm(getString(R.string.zxing_button_ok)) //text of confirm button
                ?.textCancel(getString(R.string.cancel_label)) //text of cancel button
                ?.btnTextSize(16) // button text size
                ?.viewTextSize(25) // pick view text size
                ?.colorCancel(R.color.btn_cancel_color) //color of cancel button
                ?.colorConfirm(R.color.btn_confirm_color) //color of confirm button
                ?.minYear(
                    SimpleDateFormat(
                        "yyyy"
                    ).format(Date()).toInt() - 1
                ) //min year in loop
                ?.maxYear(
                    SimpleDateFormat(
                        "yyyy"
                    ).format(Date()).toInt() + 3
                ) // max year in loop
                ?.showDayMonthYear(true) // shows like dd mm yyyy (default is false)
                ?.dateChose(SimpleDateFormat("yyyy-MM-dd").format(startDate)) // date chose when init popwindow
                ?.build()
            // The builder chain uses safe calls, so if any step returned null the popup is simply
            // not shown.
            currenttDateStart?.showPopWin(this)
        })

        mStartTime.setOnClickListener {
            closeSoftKeyboard(it)
            // Rounds the current clock up to the space's interval so the dialog opens on a
            // selectable slot.
            setCurrentTimeByInterval()
            val startTimePickerDialog = CustomTimePickerDialog(this@EditEventActivity, { _, hourOfDay, minute ->
                val newTime = if (hourOfDay > 12)
                    hourOfDay - 12
                else
                    hourOfDay

                val ampm = if (hourOfDay < 12)
                    "am"
                else
                    "pm"

                // A new start resets the error text and the accepted schedule block, so the end
                // time is then tied to the block this start falls in.
                scheduleString = ""
                horaAceptada = ArrayList<String>()

                mEndTime.text = ""
                // The end goes back to the start's day, which an end at midnight had moved on.
                myCalendarEnd.time = myCalendarStart.time
                myCalendarEnd.set(Calendar.HOUR, 0)
                myCalendarEnd.set(Calendar.MINUTE, 0)
                endDate = myCalendarEnd.time
                // Passing start=true stores the time in myCalendarStart and may compute an
                // automatic end.
                validateTime(newTime, minute, ampm, mStartTime, true)
            }, hora, minuto, false, newInterval)
            startTimePickerDialog.setTitle(getString(R.string.start_time_label))
            startTimePickerDialog.show()
        }

        mEndDate.setOnClickListener(View.OnClickListener {
            closeSoftKeyboard(it)
            val currenttDateEnd =
                DatePickerPopWin.Builder(this) { year, month, day, dateDesc ->
                    myCalendarEnd[Calendar.YEAR] = year
                    myCalendarEnd[Calendar.MONTH] = month - 1
                    myCalendarEnd[Calendar.DAY_OF_MONTH] = day

                    updateLabel(mEndDate, myCalendarEnd.time)
                    endDate = myCalendarEnd.time
                }
                    ?.textConfirm(getString(R.string.zxing_button_ok)) //text of confirm button
                    ?.textCancel(getString(R.string.cancel_label)) //text of cancel button
                    ?.btnTextSize(16) // button text size
                    ?.viewTextSize(25) // pick view text size
                    ?.colorCancel(R.color.btn_cancel_color) //color of cancel button
                    ?.colorConfirm(R.color.btn_confirm_color) //color of confirm button
                    ?.minYear(
                        SimpleDateFormat(
                            "yyyy"
                        ).format(Date()).toInt() - 1
                    ) //min year in loop
                    ?.maxYear(
                        SimpleDateFormat(
                            "yyyy"
                        ).format(Date()).toInt() + 3
                    ) // max year in loop
                    ?.showDayMonthYear(true) // shows like dd mm yyyy (default is false)
                    ?.dateChose(SimpleDateFormat("yyyy-MM-dd").format(endDate)) // date chose when init popwindow
                    ?.build()
            currenttDateEnd?.showPopWin(this)
        })

        mEndTime.setOnClickListener {
            closeSoftKeyboard(it)
            // An end needs a start, because the end is compared with myCalendarStart and its usage
            // limit.
            if (mStartTime.text.isNullOrEmpty()) {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.event_hours_error))
                    .setMessage(R.string.hours_validation).setCancelable(true)
                    .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                    .show()
            } else {
                setCurrentTimeByInterval()
                val endTimePickerDialog =
                    CustomTimePickerDialog(this@EditEventActivity, { _, hourOfDay, minute ->

                        val newTime = if (hourOfDay > 12)
                            hourOfDay - 12
                        else
                            hourOfDay

                        val ampm = if (hourOfDay < 12)
                            "am"
                        else
                            "pm"

                        // horaAceptada is kept here, so the end must lie in the same schedule
                        // block as the start or in a block opening where that one closes.
                        scheduleString = ""

                        validateTime(newTime, minute, ampm, mEndTime, false)
                    }, hora, minuto, false, newInterval)
                endTimePickerDialog.setTitle(getString(R.string.end_time_label))
                endTimePickerDialog.show()
            }
        }
    }

    // Empty until a start time is picked; an edited booking may take a new end time alone.
    private var horaAceptada: MutableList<String>? = ArrayList()
    /**
     * Separator between hour and minutes in every schedule time string.
     */
    private val DOS_PUNTOS = ":"
    /**
     * Collects ">>open - close" lines for the error message; each validation clears it first.
     */
    private var scheduleString = ""
    /**
     * Clock time when the screen was built; setCurrentTimeByInterval refreshes hora and minuto
     * before each time dialog.
     */
    val c = Calendar.getInstance()
    var hora = c.get(Calendar.HOUR_OF_DAY)
    var minuto = c.get(Calendar.MINUTE)
    /**
     * One of MODE_INSERT or MODE_EDIT; only insert gives the ticket a new id.
     */
    private var editMode = 1
    /**
     * Minute step handed to CustomTimePickerDialog.
     */
    var newInterval = 1

    /**
     * Rounds the current time up to the next multiple of the interval. With an interval of 15,
     * 10:07 gives 7/15=0, then 1, then 15, so 10:15; 10:52 gives 60, which carries to 11:00; 23:50
     * carries to 24:00 and wraps to 0:00. An interval of 1 leaves the time as it is.
     */
    private fun setCurrentTimeByInterval() {
        val calendar = Calendar.getInstance()
        hora = calendar.get(Calendar.HOUR_OF_DAY)
        minuto = calendar.get(Calendar.MINUTE)
        if (newInterval > 1) {
            if (minuto % newInterval != 0) {
                minuto = minuto / newInterval
                minuto++
                minuto *= newInterval
            }

            if (minuto >= 60) {
                hora++
                minuto -= 60
            }

            if (hora >= 24) {
                hora -= 24
            }
        }
    }

    /**
     * Checks a picked time against the space's hours and, if accepted, stores it in the start or
     * end calendar and updates the label. h is 12-hour with amPm, except in the recursive call for
     * an automatic end. The weekday check returns null when all the day's configs are disabled;
     * that case shows no message here because validateDayOfWeekSchedule has already shown one.
     */
    private fun validateTime(
        h: Int,
        m: Int,
        amPm: String,
        field: TextView,
        start: Boolean
    ) {
        var openingHour: Int? = null
        var closingHour: Int? = null
        // The general hours are used only when both strings exist and contain a colon; otherwise
        // the weekday schedule decides.
        if (openingTime != null && closingTime != null && openingTime!!.contains(
                DOS_PUNTOS
            ) && closingTime!!.contains(DOS_PUNTOS)
        ) {
            scheduleString += "\r\n>>$openingTime - $closingTime"
            // The text before the colon must be digits, or toInt throws.
            openingHour = openingTime!!.substringBefore(DOS_PUNTOS).toInt()
            closingHour = closingTime!!.substringBefore(DOS_PUNTOS).toInt()
        }

        if (openingHour != null) {
            // An hour below 12 whose text holds a "p" gains 12, so "6:00 pm" gives 18; an hour of
            // 12 is left as 12.
            if (openingTime!!.lowercase().contains("p") && openingHour < 12)
                openingHour = openingHour.plus(12)
        }
        if (closingHour != null) {
            if (closingTime!!.lowercase().contains("p") && closingHour < 12)
                closingHour = closingHour.plus(12)
        }

        var specialSpaceOpen: Int? = null
        var specialSpaceClosing: Int? = null

        // Optional special window inside the general hours, parsed the same way, that carries its
        // own reservation limit.
        if (Global.special_opening_time != null
            && Global.special_closing_time != null
            && Global.special_opening_time!!.contains(DOS_PUNTOS)
            && Global.special_closing_time!!.contains(DOS_PUNTOS)
        ) {
            specialSpaceOpen = Global.special_opening_time!!.substringBefore(DOS_PUNTOS).toInt()

            specialSpaceClosing = Global.special_closing_time!!.substringBefore(DOS_PUNTOS).toInt()
        }

        if (specialSpaceClosing != null) {
            if (Global.special_closing_time!!.lowercase().contains("p") && specialSpaceClosing < 12)
                specialSpaceClosing = specialSpaceClosing.plus(12)
        }
        if (specialSpaceOpen != null) {
            if (Global.special_opening_time!!.lowercase().contains("p") && specialSpaceOpen < 12)
                specialSpaceOpen = specialSpaceOpen.plus(12)
        }

        var hr = h
        //Hora del sistema es en 24hr, así que normalizamos la hora
        if (amPm.lowercase().contains("p") && h < 12) {
            hr = h + 12
        }
        // Midnight picked as an end becomes 24, so it sorts after the day's other hours and
        // matches a closing time of 12 am, which is read as 24; as a start it stays 0.
        if (amPm.lowercase().contains("a") && h == 0 && !start) {
            hr = 24
        }

        // Inside the general hours the time is accepted at once; otherwise the selected space's
        // schedule for the start date's weekday decides, and without a selected space the time is
        // refused.
        val result: Boolean? =
            if (
                openingHour != null && closingHour != null && openingHour <= hr && hr <= closingHour
            ) {
                // Both window bounds are inclusive and compare whole hours only;
                // Global.special_reservationLimit must be set whenever the window is.
                if (specialSpaceClosing != null && specialSpaceOpen != null && (hr <= specialSpaceClosing && specialSpaceOpen <= hr)) {
                    reservationLimit = Global.special_reservationLimit!!
                } else {
                    reservationLimit = reservationLimitNormal
                }
                true
            } else {
                // The weekday comes from myCalendarStart even for end times, since the end date
                // mirrors the start date.
                if (Global.common_space_selected != null) {
                    when (myCalendarStart.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> validateDayOfWeekSchedule(
                            Global.common_space_selected!!.sunday,
                            hr
                        )
                        Calendar.MONDAY -> validateDayOfWeekSchedule(
                            Global.common_space_selected!!.monday,
                            hr
                        )
                        Calendar.TUESDAY -> validateDayOfWeekSchedule(
                            Global.common_space_selected!!.tuesday,
                            hr
                        )
                        Calendar.WEDNESDAY -> validateDayOfWeekSchedule(
                            Global.common_space_selected!!.wednesday,
                            hr
                        )
                        Calendar.THURSDAY -> validateDayOfWeekSchedule(
                            Global.common_space_selected!!.thursday,
                            hr
                        )
                        Calendar.FRIDAY -> validateDayOfWeekSchedule(
                            Global.common_space_selected!!.friday,
                            hr
                        )
                        Calendar.SATURDAY -> validateDayOfWeekSchedule(
                            Global.common_space_selected!!.saturday,
                            hr
                        )
                        else -> {
                            print("x is neither 1 nor 2")
                            false
                        }
                    }
                } else
                    false
            }

        if (result == true) {
            if (start) {
                myCalendarStart[Calendar.HOUR_OF_DAY] = hr
                myCalendarStart[Calendar.MINUTE] = m
                myCalendarStart[Calendar.SECOND] = 0
                myCalendarStart[Calendar.MILLISECOND] = 0
                updateTimeLabel(field, myCalendarStart.time)
                startDate = myCalendarStart.time

                // validateTimeLimit(true) returns a value only when the day's first config sets
                // automaticEndDate; that end is then run through validateTime as an end time and
                // the end field is locked.
                val valMaxTime = validateTimeLimit(start)
                if (valMaxTime != null) {
                    // Turns the 12-hour result back into 24-hour form before recursing, so the
                    // recursive call skips its own pm adjustment: 3 pm becomes 15, while 12 pm
                    // stays 12.
                    if (valMaxTime.amPm.equals("pm", true) && valMaxTime.h < 12)
                        valMaxTime.h += 12
                    // validateTimeLimit carries minutes only above 60, so exactly 60 arrives here:
                    // a start of 10:30 with a 30-minute limit gives 10:60, stored as 11:00.
                    if (valMaxTime.m >= 60) {
                        valMaxTime.h += 1
                        valMaxTime.m -= 60
                    }
                    validateTime(
                        valMaxTime.h,
                        valMaxTime.m,
                        valMaxTime.amPm,
                        valMaxTime.field!!,
                        valMaxTime.start
                    )
                    valMaxTime.field!!.isEnabled = false
                }
            } else {
                // The end calendar changes before the checks, but endDate and the label change
                // only if the end passes them.
                myCalendarEnd[Calendar.HOUR_OF_DAY] = hr
                myCalendarEnd[Calendar.MINUTE] = m
                myCalendarEnd[Calendar.SECOND] = 0
                myCalendarEnd[Calendar.MILLISECOND] = 0

                // Starts at the current time; it is compared with the end only when a limit
                // exists.
                val timeInMillisMax: Calendar = Calendar.getInstance()

                // Returns the latest end allowed by the day's usage limit, or null if the day has
                // none.
                val valMaxTime = validateTimeLimit(start)
                if (valMaxTime != null) {
                    if (valMaxTime.amPm.equals("pm", true) && valMaxTime.h < 12)
                        valMaxTime.h += 12
                    if (valMaxTime.m >= 60) {
                        valMaxTime.h += 1
                        valMaxTime.m -= 60
                    }

                    // Built on the start's day; Calendar is lenient by default, so an hour of 25
                    // rolls into 1:00 the next day. Example: a 23:00 start with a 120-minute limit
                    // gives 25, which yields 1:00 the next day.
                    timeInMillisMax.timeInMillis = myCalendarStart.timeInMillis
                    timeInMillisMax[Calendar.HOUR_OF_DAY] = valMaxTime.h
                    timeInMillisMax[Calendar.MINUTE] = valMaxTime.m
                    timeInMillisMax[Calendar.SECOND] = 0
                    timeInMillisMax[Calendar.MILLISECOND] = 0
                }

                Log.i("timeInMillis Start", myCalendarStart.timeInMillis.toString())
                Log.i("timeInMillis End", myCalendarEnd.timeInMillis.toString())
                Log.i("timeInMillis Temp", timeInMillisMax.timeInMillis.toString())
                Log.i("timeInMillis Date Start", myCalendarStart.time.toString())
                Log.i("timeInMillis Date End", myCalendarEnd.time.toString())
                Log.i("timeInMillis Date Temp", timeInMillisMax.time.toString())

                // An end equal to or before the start is refused.
                if (myCalendarStart.timeInMillis >= myCalendarEnd.timeInMillis) {
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.event_hours_error))
                        .setMessage(R.string.hours_validation).setCancelable(true)
                        .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                        .show()
                } else if (myCalendarEnd.timeInMillis > timeInMillisMax.timeInMillis
                    && valMaxTime != null
                ) {
                    // hMax and mMax give the allowed length as hours and minutes, e.g. 150 minutes
                    // shows as 2 and 30.
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.event_hours_error))
                        .setMessage(
                            String.format(
                                getString(R.string.maximum_usage_time),
                                valMaxTime.hMax,
                                valMaxTime.mMax
                            )
                        )
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                        .show()
                } else {
                    updateTimeLabel(field, myCalendarEnd.time)
                    endDate = myCalendarEnd.time
                }
            }
        } else if (result == false) {
            // The message lists the hours collected during this validation; if none were parsed, a
            // "day not available" text is shown instead.
            var message = getString(R.string.event_hours_error_desc) + scheduleString
            if (scheduleString.isEmpty()) {
                message = getString(R.string.day_hours_not_available)
            }
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.event_hours_error))
                .setMessage(message).setCancelable(true)
                .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                .show()
        }
    }

    /**
     * Checks hour hr against each config of one weekday and returns true on a match, null when
     * every config is disabled, and false otherwise. Along the way it sets reservationLimit,
     * reservationTerm and reservationTermUp from the configs it visits. It records the accepted
     * block in horaAceptada on the first match after a new start.
     */
    private fun validateDayOfWeekSchedule(
        day: List<DayOfWeekConfig>?,
        hr: Int,
    ): Boolean? {
        // Reset first, so a refused hour leaves the limit at 1 instead of the last block's value.
        reservationLimit = 1
        if (day != null && day.size > 0) {
            var totalHorariosVerificados = 0
            var totalHorariosDeshabilitados = 0
            for (currentDay in day) {
                // Cleared for each config, so the error text lists only the last config's hours.
                scheduleString = ""
                totalHorariosVerificados++
                if (currentDay.enabled == true) {
                    // Each enabled config visited overrides the booking window, keeping the
                    // current value when its own is null.
                    reservationTerm = currentDay.reservationTerm ?: reservationTerm
                    reservationTermUp = currentDay.reservationTermUp ?: reservationTermUp
                    currentDay.time.let { schedule ->
                        if (schedule != null) {

                            for (horario in schedule) {
                                val closingTime = horario.closing_time
                                val openingTime = horario.opening_time
                                val reservationLimitValue = horario.reservationLimit
                                var openingHour: Int? = null
                                var closingHour: Int? = null

                                if (openingTime != null && closingTime != null
                                    && openingTime.contains(
                                        DOS_PUNTOS
                                    ) && closingTime.contains(DOS_PUNTOS)
                                ) {
                                    scheduleString += "\r\n>>$openingTime - $closingTime"
                                    openingHour = openingTime.substringBefore(DOS_PUNTOS).toInt()
                                    closingHour = closingTime.substringBefore(DOS_PUNTOS).toInt()
                                }

                                if (openingHour != null) {
                                    // "12:00 am" opens at hour 0, and a pm hour below 12 gains 12.
                                    if (openingHour < 12
                                        && openingTime!!.lowercase(Locale.ROOT).contains("p")
                                    )
                                        openingHour = openingHour.plus(12)
                                    else if (openingHour == 12
                                        && openingTime!!.lowercase(Locale.ROOT).contains("a")
                                    )
                                        openingHour = openingHour.minus(12)
                                }

                                // "12:00 am" closes at 24 here, matching the 24 that validateTime
                                // uses for a midnight end; a pm hour below 12 gains 12.
                                if (closingHour != null) {
                                    if (closingHour < 12 && closingTime!!.lowercase()
                                            .contains("p")
                                    )
                                        closingHour = closingHour.plus(12)
                                    else if (closingHour == 12 && closingTime!!.lowercase()
                                            .contains("a")
                                    )
                                        closingHour = closingHour.plus(12)
                                }

                                // Bounds are inclusive and compare hours only, so a block closing
                                // at "10:00 pm" (22) accepts 22:45.
                                if (openingHour != null && closingHour != null && openingHour <= hr && hr <= closingHour) {
                                    // With nothing recorded this is a start time: the block is
                                    // remembered for the end time that follows.
                                    if (horaAceptada!!.size <= 0) {
                                        horaAceptada!!.add(openingTime!!)
                                        horaAceptada!!.add(closingTime!!)
                                        reservationLimit = reservationLimitValue

                                        return true
                                    } else {
                                        // The end falls in the same block as the start.
                                        if ((horaAceptada!![0] == openingTime)
                                            && horaAceptada!![1] == closingTime
                                        ) {
                                            reservationLimit = reservationLimitValue
                                            return true
                                        }

                                        // The end falls in a block opening where the start's block
                                        // closes; the smaller limit wins. Blocks 8-12 with limit 3
                                        // and 12-18 with limit 2 give 2.
                                        if (horaAceptada!![1] == openingTime) {
                                            if (reservationLimitValue < reservationLimit)
                                                reservationLimit = reservationLimitValue
                                            return true
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    totalHorariosDeshabilitados++
                }
            }
            // When every config of the day is disabled, the user is told so and null is returned,
            // which makes validateTime show nothing further.
            if (totalHorariosVerificados == totalHorariosDeshabilitados && totalHorariosVerificados > 0) {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.common_space_enabled))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                    .show()
                return null
            }
        }
        return false
    }

    /**
     * Works out the latest end allowed after myCalendarStart, using only the first config of its
     * weekday and its reservationTimeLimit in minutes. A limit of 150 gives 2 hours and 30
     * minutes.
     */
    private fun validateTimeLimit(start: Boolean): validate? {
        val result = when (myCalendarStart.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> Global.common_space_selected?.sunday
            Calendar.MONDAY -> Global.common_space_selected?.monday
            Calendar.TUESDAY -> Global.common_space_selected?.tuesday
            Calendar.WEDNESDAY -> Global.common_space_selected?.wednesday
            Calendar.THURSDAY -> Global.common_space_selected?.thursday
            Calendar.FRIDAY -> Global.common_space_selected?.friday
            Calendar.SATURDAY -> Global.common_space_selected?.saturday
            else -> {
                print("x is neither 1 nor 2")
                null
            }
        }

        val daySchedule = result?.firstOrNull()
        val reservationTimeLimitMins = daySchedule?.reservationTimeLimit

        if (reservationTimeLimitMins != null && reservationTimeLimitMins > 0) {
            val hr = reservationTimeLimitMins.div(60)
            val mins = reservationTimeLimitMins.rem(60)

            // Adds the limit to the start's clock time; the hour may exceed 23 when the booking
            // runs past midnight.
            var newHour = myCalendarStart.get(Calendar.HOUR_OF_DAY) + hr
            var newMin = myCalendarStart.get(Calendar.MINUTE) + mins

            if (newMin > 60) {
                newHour++
                newMin -= 60
            }

            val ampm: String
            // Hours 13 to 23 become 12-hour pm values, so 15 becomes 3 pm.
            if (newHour in 13..23) {
                ampm = "pm"
                newHour -= 12
            } else if (newHour >= 12) {
                // Noon, or midnight and later, which stays 24-hour and rolls into the next day.
                ampm = "pm"
            } else {
                ampm = "am"
            }
            // With automaticEndDate a result is returned for start and end calls alike; otherwise
            // only end checks get one, carrying the limit in hMax and mMax.
            if (daySchedule?.automaticEndDate == true) {
                val autoEnd = validate()
                autoEnd.h = newHour
                autoEnd.m = newMin
                autoEnd.amPm = ampm
                autoEnd.field = mEndTime
                autoEnd.start = false
                return autoEnd
            } else if (!start) {
                val maxEnd = validate()
                maxEnd.h = newHour
                maxEnd.m = newMin
                maxEnd.amPm = ampm
                maxEnd.field = mEndTime
                maxEnd.start = false
                maxEnd.hMax = hr
                maxEnd.mMax = mins
                return maxEnd
            }
        }
        // No positive limit, or a start check without automaticEndDate.
        return null
    }

    /**
     * Shows 24-hour "HH:mm" text even though the dialogs pick in 12-hour form.
     */
    private fun updateTimeLabel(mTime: TextView, date: Date) {
        val sdf = SimpleDateFormat("HH:mm", Locale.US)
        mTime.text = sdf.format(date)
    }

    /**
     * The pattern comes from a string resource, so each translation can order the date its own
     * way.
     */
    private fun updateLabel(mDate: TextView, date: Date) {
        val myFormat = resources.getString(R.string.date_format)
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        mDate.text = sdf.format(date)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // View-only screens get no save action.
        if (!viewOnly) {
            // Inflate the menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.new_post_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // Every failing path in the save chain hides this progress dialog again; a successful
            // write closes the screen.
            showProgressDialog()
            saveData()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the booking window before the overlap query. With reservationTerm 24, now plus 24
     * hours must not be after the start or end, so the booking must begin at least a day ahead.
     * With 0 the start must not be in the past.
     */
    private fun saveData() {
        val myCalendar = Calendar.getInstance()
        myCalendar.add(Calendar.HOUR, reservationTerm)
        val reservationDate = myCalendar.time

        val myCalendarUptTerm = Calendar.getInstance()
        myCalendarUptTerm.add(Calendar.HOUR, reservationTermUp)
        val reservationDateUpTerm = myCalendarUptTerm.time

        if (reservationDate.after(startDate) || reservationDate.after(endDate)) {
            val message = if (reservationTerm > 0) {
                String.format(getString(R.string.event_dates_invalid), reservationTerm)
            } else {
                getString(R.string.event_dates_invalid_now)
            }
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.event_dates_error))
                .setMessage(message).setCancelable(true)
                .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                .show()
            hideProgressDialog()
        } else if ((reservationDateUpTerm.before(startDate) || reservationDateUpTerm.before(endDate)) && reservationTermUp > 0) {
            val validHours: Int
            val validValue: String
            // Terms above 24 hours are shown as whole days by integer division: 2400 gives 100
            // days and 36 gives 1.
            if (reservationTermUp > 24) {
                validHours = reservationTermUp / 24
                validValue = getString(R.string.days)
            } else {
                validHours = reservationTermUp
                validValue = getString(R.string.hours)
            }

            val message = String.format(
                getString(R.string.event_dates_invalid_up),
                validHours, validValue
            )

            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.event_dates_error))
                .setMessage(message).setCancelable(true)
                .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                .show()
            hideProgressDialog()
        } else {
            // The day numbers bound the query and the full dates drive the overlap test.
            ValidDates(
                sdf2.format(startDate).toInt(),
                sdf2.format(endDate).toInt(),
                startDate,
                endDate
            )
        }
    }

    /**
     * Loads the ticket asynchronously and fills the form when it arrives. The document must hold
     * both dates, or the non-null assertions throw; a missing document leaves the form empty.
     */
    private fun getData() {
        val mDatabase = FirebaseFirestore.getInstance()

        val docRef = mDatabase.collection("Tickets")
        docRef.document(itemId!!).get().addOnSuccessListener { document ->
            if (document.exists()) {
                theEvent = document.toObject(ticketReservacion::class.java)
                if (viewOnly) {
                    mTitle.isEnabled = false
                    mStartDate.isEnabled = false
                    mEndDate.isEnabled = false
                    mStartTime.isEnabled = false
                    mEndTime.isEnabled = false
                }
                // The calendars are seeded too, so later picks edit the loaded times instead of
                // today's.
                startDate = theEvent?.start_date!!
                endDate = theEvent?.end_date!!
                myCalendarStart.time = startDate
                myCalendarEnd.time = endDate

                mTitle.text = theEvent?.title
                updateLabel(mStartDate, theEvent?.start_date!!)
                updateTimeLabel(mStartTime, theEvent?.start_date!!)
                updateLabel(mEndDate, theEvent?.end_date!!)
                updateTimeLabel(mEndTime, theEvent?.end_date!!)

                if (viewOnly) {
                    val statusText = String.format(
                        getString(R.string.reservation_status_label),
                        getIncidentColor(theEvent?.status),
                        getIncidentStatus(theEvent?.status)
                    )

                    // The status text is HTML whose color comes from getIncidentColor.
                    mStatus.text = Fn.fromHtml(statusText)
                }
            }
        }
    }

    /**
     * Maps a status id to its label; an unknown or null id gives an empty string.
     */
    private fun getIncidentStatus(statusId: Int?): String {
        if (statusId == Incident.STATUS_NEW)
            return getString(R.string.status_new)

        return when (statusId) {
            Incident.STATUS_PENDING -> getString(R.string.status_pending)
            Incident.STATUS_INPROGRESS -> getString(R.string.status_in_progress)
            Incident.STATUS_SOLVED -> getString(R.string.status_solved)
            Incident.STATUS_CANCELED -> getString(R.string.status_denied)
            else -> ""
        }
    }

    /**
     * Maps a status id to a hex color for the HTML label; an unknown id gives an empty string.
     */
    private fun getIncidentColor(statusId: Int?): String {
        if (statusId == Incident.STATUS_NEW)
            return "#000000"

        return when (statusId) {
            Incident.STATUS_PENDING -> "#000000" //black
            Incident.STATUS_INPROGRESS -> "#60D5F3" //blue
            Incident.STATUS_SOLVED -> "#81E40E" //green
            Incident.STATUS_CANCELED -> "#FF3C30" //red
            else -> ""
        }
    }

    /**
     * Final check and write, reached only after ValidDates finds the slot free. It refuses any
     * empty label or a start after the end, marking the field and hiding the progress dialog. It
     * then copies the form, the user's profile and the condo onto the ticket.
     */
    private fun updateFireStore() {
        // Required date and time fields
        if (mStartDate.text.isNullOrEmpty()) {
            mStartDate.requestFocus()
            mStartDate.error = getString(R.string.mandatory_field)
            hideProgressDialog()
            return
        }
        if (mEndDate.text.isNullOrEmpty()) {
            mEndDate.requestFocus()
            mEndDate.error = getString(R.string.mandatory_field)
            hideProgressDialog()
            return
        }
        if (mStartTime.text.isNullOrEmpty()) {
            mStartTime.requestFocus()
            mStartTime.error = getString(R.string.mandatory_field)
            hideProgressDialog()
            return
        }
        if (mEndTime.text.isNullOrEmpty()) {
            mEndTime.requestFocus()
            mEndTime.error = getString(R.string.mandatory_field)
            hideProgressDialog()
            return
        } else if (startDate.after(endDate)) {
            mStartDate.requestFocus()
            mEndTime.error = getString(R.string.start_date_after_endate)
            hideProgressDialog()
            return
        }

        theEvent?.ticket_type = "RES"
        theEvent?.title = mTitle.text.toString()
        theEvent?.start_date = startDate
        theEvent?.end_date = endDate
        theEvent?.start_number = sdf2.format(startDate).toInt()
        theEvent?.end_number = sdf2.format(endDate).toInt()
        // Global.profileId and the profile's name and email must be set, or these assertions
        // throw.
        theEvent?.owner = Global.profileId!!
        theEvent?.profile_name = GB.getIns().userProfile.name!!
        theEvent?.profile_email = GB.getIns().userProfile.email!!
        theEvent?.profile_url = GB.getIns().userProfile.picture ?: ""
        theEvent?.creator_id = GB.getIns().userProfile.profileId!!
        theEvent?.creator_name = GB.getIns().userProfile.name!!
        theEvent?.creator_email = GB.getIns().userProfile.email!!
        theEvent?.updated_on = Date()
        theEvent?.condo_id = condo.condoId!!
        theEvent?.condo_name = condo.description!!
        theEvent?.common_space_id = commonSpace
        theEvent?.real_estate_id = condo.real_estate
        theEvent?.real_estate_name = condo.real_estate_name!!
        theEvent?.real_estate_thumb = condo.real_estate_thumbnail
        // With auto-authorization the booking is saved as solved; otherwise the status is null.
        if (Global.commonAreaAutoAuthorization)
            theEvent?.status = ticketCore.STATUS_SOLVED
        else
            theEvent?.status = null

        // Only inserts get a fresh id; edits keep the loaded id, so the write below replaces the
        // same document.
        if (editMode == MODE_INSERT)
            theEvent?.id = AppHelper.getUniqueId()
        val mDatabase = FirebaseFirestore.getInstance()
        val docRef = mDatabase.collection("Tickets")
        // set writes the whole ticket under its id; success closes the screen and failure shows
        // the error message.
        docRef.document(theEvent?.id!!).set(theEvent!!)
            .addOnSuccessListener { finish() }
            .addOnFailureListener { e ->
                hideProgressDialog()
                AppHelper.notifyUser(this, e.message)
            }
    }

    /**
     * Counts existing bookings of the same space, starting between the two day numbers inclusive,
     * that overlap the new times. It saves only if the count stays under reservationLimit. It may
     * also refuse when the user already holds an overlapping booking and the space restricts the
     * same hour.
     */
    private fun ValidDates(sDate: Int, eDate: Int, newStart: Date, newEnd: Date) {
        val mDatabase = FirebaseFirestore.getInstance()
        var query = mDatabase.collection("Tickets")
            .whereEqualTo("real_estate_id", realEstate)
        // With a parent id set, bookings of either this real estate or the condo's real estate are
        // counted.
        if (Global.parent_id.isNotEmpty())
            query = mDatabase.collection("Tickets")
                .whereIn("real_estate_id", mutableListOf(realEstate, condo.real_estate))
        query.whereEqualTo("common_space_id", commonSpace)
            .whereGreaterThanOrEqualTo("start_number", sDate)
            .whereLessThanOrEqualTo("start_number", eDate)
            .get()
            .addOnSuccessListener { documents ->
                var enabled = true
                var cntUser = 0
                var selfOwner = false
                for (document in documents.documents) {
                    val ticket: ticketReservacion =
                        document.toObject(ticketReservacion::class.java)!!
                    val bookedStart = ticket.start_date!!
                    val bookedEnd = ticket.end_date!!
                    // The four tests together detect any overlap of the half-open ranges, and
                    // touching ends do not count: a booking from 10 to 12 and a new one from 12 to
                    // 14 pass.
                    val between1 = newStart >= bookedStart && newStart < bookedEnd
                    val between2 = newEnd > bookedStart && newEnd <= bookedEnd
                    val between3 = bookedStart >= newStart && bookedStart < newEnd
                    val between4 = bookedEnd > newStart && bookedEnd <= newEnd
                    // The ticket being edited and canceled tickets never count against the slot.
                    val currentOrCanceled = ticket.id == theEvent?.id || ticket.status == ticketCore.STATUS_CANCELED
                    if ((between1 || between2 || between3 || between4) && !currentOrCanceled) {
                        enabled = true
                        // The slot is full once the count reaches the limit: with a limit of 2,
                        // the second overlapping booking blocks the save.
                        cntUser++

                        //Validate if the limits are exceeded
                        if (cntUser == reservationLimit
                            || (ticket.owner == Global.profileId!! && Global.common_space_selected?.restrictSameHour == true)
                        ) {
                            enabled = false
                            if (ticket.owner == Global.profileId!! && Global.common_space_selected?.restrictSameHour == true)
                                selfOwner = true
                            break
                        }

                    } else enabled = true
                }
                // selfOwner picks the message: the user's own overlapping booking, or a full slot.
                if (enabled) {
                    updateFireStore()
                } else {
                    hideProgressDialog()
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(
                            getString(if (selfOwner) R.string.event_error else R.string.event_dates_error)
                        )
                        .setMessage(
                            getString(
                                if (selfOwner)
                                    R.string.event_error_message
                                else R.string.event_dates_inuse
                            )
                        )
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.close_label)) { dialog, id -> }
                        .show()
                }
            }
    }

    /**
     * Hides the soft keyboard for the view's window before a picker opens.
     */
    fun closeSoftKeyboard(view: View) {
        val inputMethodManager = getSystemService(
            INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
