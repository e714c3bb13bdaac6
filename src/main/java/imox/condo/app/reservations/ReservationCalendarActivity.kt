/*
 * Shows one common space's reservations as a calendar with a list below it, reading from the
 * Firestore "Tickets" collection. onCreate reads the space and condo settings from the intent
 * extras, then addEvents puts a marker on each reserved day of the current year and loads the list
 * for the last clicked day. Day clicks and the today, tomorrow, week, month and year menu items
 * all go through getData, which queries an inclusive range of yyyyMMdd integers and swaps the list
 * adapter. Adding goes through EditEventActivity, and its return triggers a full refresh. Swiping
 * a row deletes the ticket, but only if the current profile owns it.
 */
package imox.condo.app.reservations

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.Condo
import imox.condo.app.entity.ticketReservacion
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException

import syntepro.util.SwipeHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * The list, the markers and the edit screen all depend on the space and condo values set in
 * onCreate, so these must be read from the extras before any query runs.
 */
class ReservationCalendarActivity : BaseActivity() {
    private var mTitle: TextView? = null
    private var mAddEvent: FloatingActionButton? = null
    private lateinit var mList: RecyclerView
    private var adapter: CommonSpaceItemAdapter2? = null

    private var openingTime: String? = null
    private var closingTime: String? = null
    private var commonSpaceId: String? = null
    private var commonSpaceName: String? = null
    private var realEstateId: String? = null
    private var condo: Condo? = null

    private var calendarView: CalendarView? = null

    /**
     * Holds the swipe handler created in swipeDelete so it stays referenced for as long as the
     * activity lives.
     */
    private var swipeHelper: Any? = null

    /**
     * These three limits are only forwarded unchanged to the list adapter and EditEventActivity;
     * the defaults here match the defaults used when the extras are missing.
     */
    private var reservationLimit = 1
    private var reservationTerm = 24
    private var reservationTermUp = 2400

    /**
     * Starts as the moment the activity is created and changes on each day click; addEvents
     * reloads the list for this day, and OpenItem passes it on.
     */
    private var lastClickedDate = Date()

    /**
     * Tracks the calendar's visibility so the calendar menu item can toggle it; hideCalendar keeps
     * it in step.
     */
    private var isCalendarVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_calendar)
        //set toolbar as actionbar
        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)	//add back arrow
        supportActionBar?.setDisplayShowHomeEnabled(true)	//show icon

        setTitle(R.string.view_events_title)

        // The caller must put a Condo under "condo", because the cast fails on a missing value;
        // the other strings may be null, but getData and addEvents later force realEstateId and
        // commonSpaceId to be non-null.
        intent.extras?.let {
            realEstateId = it.getString("realEstateId")
            commonSpaceId = it.getString("commonSpaceId")
            commonSpaceName = it.getString("commonSpaceName")
            openingTime = it.getString("opening_time")
            closingTime = it.getString("closing_time")
            reservationLimit = it.getInt("reservationLimit", 1)
            reservationTerm = it.getInt("reservationTerm", 24)
            reservationTermUp = it.getInt("reservationTermUp", 2400)
            condo = it.get("condo") as Condo
        }

        mList = findViewById(R.id.mainList)
        mList.setHasFixedSize(true)
        mList.setItemViewCacheSize(20)
        mList.isDrawingCacheEnabled = true
        mList.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mList.layoutManager = layoutManager
        mList.itemAnimator = DefaultItemAnimator()

        mTitle = findViewById(R.id.eventsDateId)
        calendarView = findViewById(R.id.calendar_id)
        mAddEvent = findViewById(R.id.addEventId)

        // The calendar opens on today; an out-of-range date is only logged, and setup continues.
        val calendar = Calendar.getInstance()
        calendar.setTime(Date())
        try {
            calendarView!!.setDate(calendar)
        } catch (e: OutOfDateRangeException) {
            e.printStackTrace()
        }
        calendarView!!.setOnDayClickListener(object : com.applandeo.materialcalendarview.listeners.OnDayClickListener { override fun onDayClick(eventDay: EventDay) { // get the date that's being clicked
            val clickedDayCalendar = eventDay.calendar
            lastClickedDate = clickedDayCalendar.time
            val showDate = AppHelper.getLongDateString(clickedDayCalendar.time, GB.getIns().defLocale, resources.getString(R.string.short_date_format))
            // A clicked day becomes one date as a yyyyMMdd integer, year*10000 + month*100 + day,
            // so start and end are equal and the inclusive range query returns just that day's
            // tickets.
            val strDate = SimpleDateFormat("yyyyMMdd").format(clickedDayCalendar.time).toInt()
            val endDate = SimpleDateFormat("yyyyMMdd").format(clickedDayCalendar.time).toInt()
            getData(strDate, endDate)
            mTitle?.text = getString(R.string.view_events_title) + "-" + showDate
        } })

        // Passing null item and owner opens the editor with no existing ticket selected.
        mAddEvent!!.setOnClickListener { // Add an Event
            OpenItem(null, null)
        }

        // Markers and the first list load must run after mList and calendarView are bound, because
        // both methods use them.
        addEvents()

        swipeDelete()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_calendar, menu)
        return true
    }

    /**
     * Marks every reserved day of the current calendar year and also reloads the list for
     * lastClickedDate, so one call refreshes both views.
     */
    private fun addEvents() {
        val yearStr = SimpleDateFormat("yyyy").format(Date())
        val startDate = (yearStr + "0101").toInt()
        val endDate = (yearStr + "1231").toInt()

        // Clearing the calendar with an empty list first removes stale markers before the
        // asynchronous query fills the same list again.
        val events = java.util.ArrayList<EventDay>()
        calendarView?.setEvents(events)

        // Start and end are the same day here, so the list shows only the last clicked day while
        // the markers cover the whole year.
        val strDate = SimpleDateFormat("yyyyMMdd").format(lastClickedDate).toInt()
        val endDateL = SimpleDateFormat("yyyyMMdd").format(lastClickedDate).toInt()
        getData(strDate, endDateL)

        var newQuery = FirebaseFirestore.getInstance().collection("Tickets")
            .whereEqualTo("real_estate_id", realEstateId!!)
            .whereEqualTo("common_space_id", commonSpaceId!!)
            .whereGreaterThanOrEqualTo("start_number", startDate)
            .whereLessThanOrEqualTo("start_number", endDate)

        // view all property reservations || in property reservations
        if (Global.parent_id.isNotEmpty()) {
            // When Global.parent_id is non-empty, the query matches either realEstateId or the
            // condo's real_estate value, so tickets under both ids are marked.
            newQuery = FirebaseFirestore.getInstance().collection("Tickets")
                .whereIn("real_estate_id", mutableListOf(realEstateId!!, condo?.real_estate))
                .whereEqualTo("common_space_id", commonSpaceId!!)
                .whereGreaterThanOrEqualTo("start_number", startDate)
                .whereLessThanOrEqualTo("start_number", endDate)
        }

        newQuery.get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Rebuilds a Calendar from the ticket's start_number digits: characters 0-3
                    // are the year, 4-5 the month and 6-7 the day.
                    for (doc in task.result!!) {
                        val conv = doc.toObject(ticketReservacion::class.java)

                        val calendarTmp = java.util.Calendar.getInstance()
                        calendarTmp.set(
                            conv.start_number.toString().substring(0, 4).toInt(),
                            conv.start_number.toString().substring(4, 6).toInt() - 1, //this is bz calendar.month is 0-based
                            conv.start_number.toString().substring(6, 8).toInt()
                        )

                        events.add(EventDay(calendarTmp, R.drawable.ic_ok))
                        // The whole list is set again after each added day, so markers appear as
                        // the results are read; an empty result leaves the calendar blank.
                        calendarView?.setEvents(events)
                    }
                } else {
                    // A failed query only logs the message and leaves the calendar cleared.
                    val errMsg : String = task.exception?.message?:""
                    Log.e("ticketReservacion", errMsg)
                }
            }
    }

    /**
     * Loads the tickets whose start_number lies between startDate and endDate inclusive, both in
     * yyyyMMdd form, and swaps the list adapter when the query completes.
     */
    private fun getData(startDate: Int, endDate: Int) {
        // Resetting the adapter first means that an empty result or a failure sets the list to
        // null and clears the rows from the previous range.
        adapter = null

        var newQuery = FirebaseFirestore.getInstance().collection("Tickets")
            .whereEqualTo("real_estate_id", realEstateId!!)
            .whereEqualTo("common_space_id", commonSpaceId!!)
            .whereGreaterThanOrEqualTo("start_number", startDate)
            .whereLessThanOrEqualTo("start_number", endDate)

        // view all property reservations || in property reservations
        if(Global.parent_id.isNotEmpty()) {
            newQuery = FirebaseFirestore.getInstance().collection("Tickets")
                .whereIn("real_estate_id", mutableListOf(realEstateId!!, condo?.real_estate))
                .whereEqualTo("common_space_id", commonSpaceId!!)
                .whereGreaterThanOrEqualTo("start_number", startDate)
                .whereLessThanOrEqualTo("start_number", endDate)
        }

        newQuery.get()
            .addOnSuccessListener { documents ->
                if (documents.documents.size > 0) {
                    val ticketReservacions = documents.toObjects(ticketReservacion::class.java)
                    // Rows are ordered by start_date before display, since the range filter on
                    // start_number sets no order.
                    if (ticketReservacions.size > 1) {
                        ticketReservacions.sortBy { it.start_date }
                    }
                    // The adapter gets the space, condo and reservation limits along with the
                    // tickets; these force-unwraps require the name, ids and condo from the intent
                    // extras.
                    adapter = CommonSpaceItemAdapter2(ticketReservacions, this, realEstateId!!, commonSpaceId!!, commonSpaceName!!, condo!!, openingTime, closingTime, reservationLimit, reservationTerm, reservationTermUp)
                }
                mList.adapter = adapter
            }
            .addOnFailureListener { exception ->
                mList.adapter = adapter
            }
    }

    /**
     * Each range item hides the calendar and reloads the list; the calendar item only toggles
     * visibility. Every branch still falls through to the superclass, so the home button reaches
     * onSupportNavigateUp.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.menu_year_id -> {
                showYearEvents()
            }
            R.id.menu_month_id -> {
                showMonthEvents()
            }
            R.id.menu_week_id -> {
                showWeekEvents()
            }
            R.id.menu_calendar_id -> {
                if(isCalendarVisible) {
                    calendarView!!.visibility = View.GONE
                }else{
                    calendarView!!.visibility = View.VISIBLE
                }
                isCalendarVisible = !isCalendarVisible
            }
            R.id.menu_today_id -> {
                val date = Date()

                hideCalendar()

                val strDate = SimpleDateFormat("yyyyMMdd").format(date).toInt()
                val endDate = SimpleDateFormat("yyyyMMdd").format(date).toInt()

                getData(strDate, endDate)
            }

            R.id.menu_tomorrow_id -> {
                // Adding one calendar day to now gives tomorrow, including across a month or year
                // end, and that day is used as both ends of the range.
                val c = GregorianCalendar()
                c.add(Calendar.DATE, 1)
                val date =  c.time

                hideCalendar()

                val strDate = SimpleDateFormat("yyyyMMdd").format(date).toInt()
                val endDate = SimpleDateFormat("yyyyMMdd").format(date).toInt()

                getData(strDate, endDate)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showWeekEvents() {
        val calendar = Calendar.getInstance()
        // The week runs from Sunday whatever the locale's first day, so Sunday comes first.
        calendar.firstDayOfWeek = Calendar.SUNDAY

        // Setting the day of week moves the date inside the current week, and each time is read
        // before the next change, so the range runs from this week's Sunday to its Saturday.
        calendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
        val firstDayOfWeek = calendar.time

        calendar[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
        val lastDayOfWeek = calendar.time

        hideCalendar()

        val strDate = SimpleDateFormat("yyyyMMdd").format(firstDayOfWeek).toInt()
        val endDate = SimpleDateFormat("yyyyMMdd").format(lastDayOfWeek).toInt()

        getData(strDate, endDate)
    }

    private fun showMonthEvents() {
        val calendar = Calendar.getInstance()

        calendar.set(Calendar.DAY_OF_MONTH, 1)
        val firstDayOfMonth = calendar.time

        // getActualMaximum gives the real length of the current month, 28 to 31 days, so the range
        // ends on the month's last day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        val lastDayOfMonth = calendar.time

        hideCalendar()

        val strDate = SimpleDateFormat("yyyyMMdd").format(firstDayOfMonth).toInt()
        val endDate = SimpleDateFormat("yyyyMMdd").format(lastDayOfMonth).toInt()

        getData(strDate, endDate)
    }

    private fun showYearEvents() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()

        // Day 1 of the year is read first, and then the same calendar is moved to December 31, so
        // the range covers the whole current year.
        calendar[Calendar.DAY_OF_YEAR] = 1
        val firstDayOfYear = calendar.time

        // December 31 is the last day of the same year.
        calendar[Calendar.MONTH] = Calendar.DECEMBER
        calendar[Calendar.DAY_OF_MONTH] = 31
        val lastDayOfYear = calendar.time

        hideCalendar()

        val strDate = SimpleDateFormat("yyyyMMdd").format(firstDayOfYear).toInt()
        val endDate = SimpleDateFormat("yyyyMMdd").format(lastDayOfYear).toInt()

        getData(strDate, endDate)
    }

    /**
     * Range views hide the calendar to leave room for the list and keep the toggle flag in step.
     */
    private fun hideCalendar(){
        calendarView!!.visibility = View.GONE
        isCalendarVisible = false
    }

    /**
     * Sends the space settings, condo and last clicked day to EditEventActivity, using the request
     * code that onActivityResult checks for.
     */
    private fun OpenItem(itemId: String?, owner: String?) {
        val intent = Intent(this, EditEventActivity::class.java)
        intent.putExtra("realEstateId", realEstateId)
        intent.putExtra("commonSpaceId", commonSpaceId)
        intent.putExtra("opening_time", openingTime)
        intent.putExtra("closing_time", closingTime)
        intent.putExtra("itemId", itemId)
        intent.putExtra("owner", owner)
        intent.putExtra("lastClickedDate", lastClickedDate)
        intent.putExtra("condo", condo)

        intent.putExtra("reservationLimit", reservationLimit)
        intent.putExtra("reservationTerm", reservationTerm)
        intent.putExtra("reservationTermUp", reservationTermUp)

        startActivityForResult(intent, EVENT_DETAIL_ACTIVITY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The refresh runs for any result code, whether the editor saved or was cancelled, and
        // reloads both the markers and the list.
        if (requestCode == EVENT_DETAIL_ACTIVITY) {
            //refresh Data
            addEvents()
        }
    }

    /**
     * Adds a delete button under each swiped row; the button passes the row position to
     * deleteRecord.
     */
    fun swipeDelete() {
        swipeHelper = object : SwipeHelper(this, mList) {

            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                                   underlayButtons: MutableList<UnderlayButton>) {

                UnderlayButton(
                        resources.getString(R.string.delete_label),
                        ContextCompat.getColor(this@ReservationCalendarActivity, R.color.swipe_delete_color),
                        UnderlayButtonClickListener { pos -> deleteRecord(pos) }
                ).also { underlayButtons.add(it) }
            }
        }
    }

    /**
     * The position indexes the current adapter's options, so it must refer to the list as it is
     * now shown.
     */
    fun deleteRecord(pos:Int) {
        val ticket = adapter?.options!![pos]
        // Only tickets whose owner equals Global.profileId are deleted; others get a notice and
        // Firestore is not called.
        if(ticket.owner == Global.profileId){
            FirebaseFirestore.getInstance().collection("Tickets")
                .document(ticket.id).delete()
                .addOnSuccessListener {
                    // On success the row is removed locally first, and then addEvents refreshes
                    // the markers and reloads the list for lastClickedDate.
                    adapter?.delete(pos)
                    addEvents()
                }
                .addOnFailureListener {
                    AppHelper.notifyUser(this, getString(R.string.error_savinda_data))
                }
        }else{
            AppHelper.notifyUser(this, getString(R.string.cannot_delete_item))
        }
    }

    companion object {
        /**
         * Enables vector drawables from resources when the class is first loaded, before any
         * activity instance inflates views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
        /**
         * Request code for EditEventActivity, checked in onActivityResult.
         */
        const val EVENT_DETAIL_ACTIVITY = 419
        private const val PAGE_SIZE = 10
    }
}
