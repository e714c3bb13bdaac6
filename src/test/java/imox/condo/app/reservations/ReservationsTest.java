/*
 * Exercises the reservation flow under Robolectric. It covers choosing a space type, listing the
 * spaces of the user's estate and its parent, the booking calendar, and the edit screen that
 * writes RES tickets. The shared selection lives in Global's static companion, which noSpaceChosen
 * resets before each test: parent estate, selected space, auto-authorization and special hours.
 * Tests seed documents with put and booking and start activities with intents from listIntent,
 * calendarIntent or editIntent. They drive pickers, dialogs and swipes, then read Tickets back or
 * inspect the rows a forced measure and layout produces.
 */
package imox.condo.app.reservations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.utils.CalendarProperties;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import imox.condo.app.AppTest;
import imox.condo.app.R;
import imox.condo.app.entity.*;
import imox.condo.app.global.Global;

public class ReservationsTest extends AppTest {
    /**
     * Global's Kotlin companion reached from Java; the activities under test read and set it, as
     * the asserts on G show.
     */
    private static final Global.Companion G = Global.Companion;
    private static final String NO_SERVER = "http://127.0.0.1:1/"; // refuses every connection

    /**
     * Resets the shared selection before each test so a parent id, selected space,
     * auto-authorization flag or special hours set by one test cannot leak into the next.
     */
    @Before
    public void noSpaceChosen() {
        G.setParent_id("");
        G.setCommon_space_selected(new Reservation());
        G.setCommonAreaAutoAuthorization(false);
        G.setSpecial_opening_time("");
        G.setSpecial_closing_time("");
    }

    @Test
    public void typeChooserListsOwnAndParentTypesAndOpensTheSpacesOfOne() {
        signedIn();
        // re1 is a child of re0, so its type list merges its own spaces' types with the parent's,
        // and G's parent id becomes re0.
        put("RealEstates/re1", "name", "Palm Residences", "child", true, "parent_id", "re0");
        put("RealEstates/re1/CommonSpaces/s1", "type", 5);
        put("RealEstates/re1/CommonSpaces/s2", "type", 2);
        put("RealEstates/re0/CommonSpaces/p1", "type", 5);
        put("RealEstates/re0/CommonSpaces/p2", "type", 3);
        put("profiles/" + ME + "/Condos/c2", "description", "Villa 7", "real_estate", "re2", "real_estate_name", "Oak Park");
        put("RealEstates/re2", "name", "Oak Park", "child", false);
        put("RealEstates/re2/CommonSpaces/s9", "type", 1);
        ReservationsActivity a = start(ReservationsActivity.class, new Intent());
        ListView list = a.findViewById(R.id.listview_options_id);
        // Four spaces of types 5, 2, 5 and 3 give three entries, so a type found in both estates
        // is listed once.
        assertEquals(List.of("Barbecue zone", "Pool", "Gym"), titles(list));
        assertEquals("re0", G.getParent_id());

        a.findViewById(R.id.condoId).performClick();
        ListView condos = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the second condo, whose estate re2 is not a child, replaces the list with re2's
        // single type and clears the parent id.
        condos.performItemClick(condos.getAdapter().getView(1, null, condos), 1, 1);
        idle();
        assertEquals(List.of("Movie room"), titles(list));
        assertEquals("", G.getParent_id());
        // Tapping a type opens the space list with the estate, the type number and the chosen
        // condo as extras.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = nextStarted();
        assertEquals(ReservationListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("re2", next.getStringExtra("realEstateId"));
        assertEquals(1, next.getIntExtra("reservationTypeId", 0));
        assertEquals("c2", ((Condo) next.getSerializableExtra("condo")).getCondoId());
    }

    /** S-f4: Main2's failure branch needs the count to fail when the read does. */
    @Test
    public void aFailedReadFailsTheTypeCount() {
        // With OfflineDocument.offline set, the Task for the type count must end with a
        // FirebaseFirestoreException.
        OfflineDocument.offline = true;
        Task<List<Integer>> types = G.getReservationTypes("re1");
        idle();
        assertTrue(types.getException() instanceof FirebaseFirestoreException);
    }

    @Test
    public void aRefusedCondoReadIsShown() {
        signedIn();
        // The type chooser and the space list both read the user's condos, so each must show the
        // failure's message in a dialog.
        FailingQuery.failing = true;
        start(ReservationsActivity.class, new Intent());
        assertEquals("denied", dialogText());
        start(ReservationListActivity.class, listIntent(-1));
        assertEquals("denied", dialogText());
    }

    @Test
    public void enabledSpacesOfMyEstateAndItsParentOpenTheirCalendarOrRedirect() {
        signedIn();
        // With a parent id set, re1's spaces and re0's are merged; the disabled space is left out.
        G.setParent_id("re0");
        put("RealEstates/re1/CommonSpaces/s1", "name", "Gym", "enabled", true);
        put("RealEstates/re1/CommonSpaces/s2", "name", "Closed", "enabled", false);
        put("RealEstates/re0/CommonSpaces/p1", "name", "Club house", "enabled", true, "automatic_authorization", true);
        put("RealEstates/re0/CommonSpaces/p2", "name", "Golf", "enabled", true, "redirect", "https://golf.example.com");
        List<View> rows = rows(start(ReservationListActivity.class, listIntent(-1)).findViewById(R.id.listId));
        assertEquals(List.of("Gym", "Club house", "Golf"), texts(rows));

        // Opening a parent space passes re0 as the estate and copies its automatic_authorization
        // flag and the space itself into G for the booking screens.
        rows.get(1).findViewById(R.id.rowId).performClick();
        Intent next = nextStarted();
        assertEquals(ReservationCalendarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("re0", next.getStringExtra("realEstateId"));
        assertEquals("p1", next.getStringExtra("commonSpaceId"));
        assertTrue(G.getCommonAreaAutoAuthorization());
        assertEquals("Club house", G.getCommon_space_selected().getName());

        // A space with a redirect opens its URL instead of the calendar.
        rows.get(2).findViewById(R.id.rowId).performClick();
        assertEquals("https://golf.example.com", nextStarted().getDataString());
    }

    @Test
    public void withoutParentTheSpacesOfOneTypeArePaged() {
        signedIn();
        put("RealEstates/re1/CommonSpaces/s1", "name", "Gym", "type", 5);
        put("RealEstates/re1/CommonSpaces/s2", "name", "Pool", "type", 3);
        // With no parent and type 5, only spaces of that type are listed, so the type 3 pool is
        // left out.
        List<View> rows = rows(start(ReservationListActivity.class, listIntent(5)).findViewById(R.id.listId));
        assertEquals(List.of("Gym"), texts(rows));
        rows.get(0).findViewById(R.id.rowId).performClick();
        Intent next = nextStarted();
        assertEquals("re1", next.getStringExtra("realEstateId"));
        assertEquals("s1", next.getStringExtra("commonSpaceId"));
    }

    /** A changed space replaces its row, and after another condo is picked the first one's changes are not heard. */
    @Test
    public void theParentListFollowsOnlyTheShownEstates() {
        signedIn();
        G.setParent_id("re0");
        put("profiles/" + ME + "/Condos/c2", "description", "Villa 7", "real_estate", "re2", "real_estate_name", "Oak Park");
        put("RealEstates/re1/CommonSpaces/s1", "name", "Gym", "enabled", true);
        put("RealEstates/re2/CommonSpaces/s9", "name", "Pool", "enabled", true);
        put("RealEstates/re0/CommonSpaces/p1", "name", "Club house", "enabled", true);
        ReservationListActivity a = start(ReservationListActivity.class, listIntent(-1));
        RecyclerView list = a.findViewById(R.id.listId);
        // Rewriting s1 while the screen is up changes its shown row without a restart, so the list
        // follows changes to the stored spaces.
        put("RealEstates/re1/CommonSpaces/s1", "name", "Gym 2", "enabled", true);
        idle();
        assertEquals(List.of("Gym 2", "Club house"), texts(rows(list)));

        a.findViewById(R.id.condoId).performClick();
        ListView condos = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // After switching to the second condo, re2's space replaces re1's. A later change to s1 no
        // longer reaches the list, while the parent's Club house stays.
        condos.performItemClick(condos.getAdapter().getView(1, null, condos), 1, 1);
        idle();
        put("RealEstates/re1/CommonSpaces/s1", "name", "Gym 3", "enabled", true);
        idle();
        assertEquals(List.of("Pool", "Club house"), texts(rows(list)));
    }

    /** A picture not cached yet comes from the network, so the spinner stops; a recycled row drops it. */
    @Test
    public void spaceRowsShowOnlyTheirOwnPicture() throws InterruptedException {
        signedIn();
        put("RealEstates/re1/CommonSpaces/s1", "name", "Gym", "enabled", true, "picture", NO_SERVER + "space.png");
        put("RealEstates/re1/CommonSpaces/s2", "name", "Pool", "enabled", true);
        // Runs the same check without a parent and with one.
        for (String parent : new String[]{"", "re0"}) {
            G.setParent_id(parent);
            RecyclerView list = start(ReservationListActivity.class, listIntent(-1)).findViewById(R.id.listId);
            View row = rows(list).get(0);
            // Only the no-parent pass waits for the load against the refusing server to end.
            if (parent.isEmpty()) awaitGone(row.findViewById(R.id.progressBar));
            // Rebinding the first row to position 1, the pool with no picture, must hide both the
            // image and the spinner left from the earlier binding.
            list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1);
            assertEquals(List.of(View.GONE, View.GONE), List.of(row.findViewById(R.id.imageId).getVisibility(),
                    row.findViewById(R.id.progressBar).getVisibility()));
        }
    }

    @Test
    public void calendarMarksBookedDaysListsADayAndCancelsOnlyMyBooking() {
        signedIn();
        Calendar today = at(0, 10), other = at(0, 9);
        // other moves to the 1st of the month, or the 2nd when today is the 1st, so it is always a
        // different day in the current month and its cell sits on the same page.
        other.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        booking("mine", ME, "re1", today, 0);
        booking("theirs", "p9", "re1", at(0, 14), 2);
        booking("early", "p9", "re1", other, 2);
        // Only re1 counts: elsewhere is under re2, so other is marked through early alone, and
        // today's list shows mine and theirs.
        booking("elsewhere", "p9", "re2", other, 2);
        ReservationCalendarActivity a = start(ReservationCalendarActivity.class, calendarIntent());
        CalendarView cal = a.findViewById(R.id.calendar_id);
        TreeSet<String> marked = new TreeSet<>();
        // The marked days are read from CalendarView's private calendarProperties by reflection
        // and compared as yyyyMMdd strings.
        for (EventDay e : field(CalendarView.class, "calendarProperties", cal, CalendarProperties.class).getEventDays()) {
            marked.add(day(e.getCalendar()));
        }
        assertEquals(new TreeSet<>(List.of(day(today), day(other))), marked);
        RecyclerView list = a.findViewById(R.id.mainList);
        assertEquals(List.of("mine", "theirs"), texts(rows(list)));

        clickDay(cal, other);
        assertEquals(List.of("early"), texts(rows(list)));
        // Adding from a clicked day passes that day as lastClickedDate.
        a.findViewById(R.id.addEventId).performClick();
        Intent add = nextStarted();
        assertEquals(EditEventActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(day(other), day((Date) add.getSerializableExtra("lastClickedDate")));

        clickDay(cal, today);
        // Row 1 is theirs, owned by someone else, so its delete is refused with a dialog; row 0,
        // mine, is removed from Tickets and from the list.
        swipeAndDelete(a, list, 1);
        assertEquals(a.getString(R.string.cannot_delete_item), dialogText());
        swipeAndDelete(a, list, 0);
        assertFalse(read("Tickets/mine").exists());
        assertEquals(List.of("theirs"), texts(rows(list)));
    }

    @Test
    public void myHandledBookingOpensViewOnlyAndTheMenuShowsRanges() {
        signedIn();
        Calendar sunday = at(0, 9);
        // sunday is set to the Sunday of the current week and saturday to the day before it.
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        Calendar before = (Calendar) sunday.clone();
        before.add(Calendar.DATE, -1);
        booking("today", ME, "re1", at(0, 8), 2);
        booking("tomorrow", "p9", "re1", at(1, 10), 0);
        booking("sunday", "p9", "re1", sunday, 0);
        booking("saturday", "p9", "re1", before, 0);
        ReservationCalendarActivity a = start(ReservationCalendarActivity.class, calendarIntent());
        RecyclerView list = a.findViewById(R.id.mainList);
        // My booking today, stored with status 2, opens read-only: the status line reads solved,
        // the start time is disabled and there is no save item.
        rows(list).get(0).findViewById(R.id.rowId).performClick();
        EditEventActivity view = start(EditEventActivity.class, nextStarted());
        assertEquals("Status: " + view.getString(R.string.status_solved), ((TextView) view.findViewById(R.id.statusId)).getText().toString());
        assertFalse(view.findViewById(R.id.startTimeId).isEnabled());
        assertNull(shadowOf(view).getOptionsMenu().findItem(R.id.action_save));

        // The tomorrow item hides the calendar and lists only the next day's bookings; the
        // calendar item shows it again.
        shadowOf(a).clickMenuItem(R.id.menu_tomorrow_id);
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.calendar_id).getVisibility());
        assertEquals(List.of("tomorrow"), texts(rows(list)));
        Locale.setDefault(Locale.UK); // weeks start on Monday
        shadowOf(a).clickMenuItem(R.id.menu_week_id);
        idle();
        List<String> week = texts(rows(list));
        assertTrue(week.contains("sunday") && week.contains("today") && !week.contains("saturday"));
        shadowOf(a).clickMenuItem(R.id.menu_calendar_id);
        assertEquals(View.VISIBLE, a.findViewById(R.id.calendar_id).getVisibility());
    }

    /** Also S-f1: the space's weekday schedules are empty. */
    @Test
    public void bookingASpaceWritesAResTicketAndCloses() {
        signedIn();
        Calendar day = at(3, 10);
        // editIntent with an 08:00 opening supplies fixed hours, a limit of one booking and the
        // advance-notice terms.
        EditEventActivity a = start(EditEventActivity.class, editIntent("re1", "08:00").putExtra("lastClickedDate", new Date()));
        ((TextView) a.findViewById(R.id.titleId)).setText("Birthday");
        a.findViewById(R.id.startDateId).performClick();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<NumberPicker> wheels = find(popup, NumberPicker.class, new ArrayList<>()); // day, month, year
        wheels.get(2).setValue(day.get(Calendar.YEAR));
        wheels.get(1).setValue(day.get(Calendar.MONTH) + 1);
        wheels.get(0).setValue(day.get(Calendar.DAY_OF_MONTH));
        // The popup's confirm button is found by its label, the zxing_button_ok string.
        for (Button b : find(popup, Button.class, new ArrayList<>())) {
            if (b.getText().toString().equals(a.getString(R.string.zxing_button_ok))) b.performClick();
        }
        pickTime(a, R.id.startTimeId, 10, 0);
        pickTime(a, R.id.endTimeId, 11, 30);
        save(a);

        assertTrue(a.isFinishing());
        DocumentSnapshot t = tickets().get(0);
        assertEquals("RES", t.get("ticket_type"));
        // start_date is the picked day at 10:00, and start_number is the same day's yyyyMMdd
        // digits as a number.
        assertEquals(day.getTime(), ((Timestamp) t.get("start_date")).toDate());
        assertEquals(Long.valueOf(day(day)), t.get("start_number"));
        assertEquals("Birthday", t.get("title"));
        assertEquals(ME, t.get("owner"));
        assertEquals("Tower A 101", t.get("condo_name"));
        assertEquals("re1", t.get("real_estate_id"));
        // With auto-authorization off, a new booking is written with no status.
        assertNull(t.get("status"));
    }

    @Test // the booking's time picker opens on the minute it is given and returns it
    public void timePickerKeepsTheGivenMinute() {
        int[] picked = new int[2];
        // The dialog opens at 10:30 in 12-hour mode with 15 as its last argument; confirming
        // without changes must return 10:30.
        TimePickerDialog d = new imox.condo.app.other.CustomTimePickerDialog(Robolectric.buildActivity(Activity.class).setup().get(),
                (v, h, m) -> { picked[0] = h; picked[1] = m; }, 10, 30, false, 15);
        d.show();
        idle();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new int[]{10, 30}, picked);
    }

    @Test
    public void weekdaySchedulesBoundTheHoursAndTheMaximumUse() {
        signedIn();
        Schedule morning = new Schedule();
        morning.setOpening_time("9:00 am");
        morning.setClosing_time("1:00 pm");
        DayOfWeekConfig cfg = new DayOfWeekConfig();
        // One window, 9:00 am to 1:00 pm, with a 90-minute limit and an automatic end is set on
        // all seven weekdays, so the test holds whatever day at(3, 0) falls on.
        cfg.setTime(new ArrayList<>(List.of(morning)));
        cfg.setReservationTimeLimit(90);
        cfg.setAutomaticEndDate(true);
        List<DayOfWeekConfig> days = new ArrayList<>(List.of(cfg));
        Reservation space = G.getCommon_space_selected();
        space.setSunday(days); space.setMonday(days); space.setTuesday(days); space.setWednesday(days);
        space.setThursday(days); space.setFriday(days); space.setSaturday(days);
        EditEventActivity a = start(EditEventActivity.class, editIntent("re1", null).putExtra("lastClickedDate", at(3, 0).getTime()));
        TextView end = a.findViewById(R.id.endTimeId);

        // 15:00 is outside the window, so the dialog shows the error text and then the allowed
        // hours.
        pickTime(a, R.id.startTimeId, 15, 0);
        assertEquals(a.getString(R.string.event_hours_error_desc) + "\r\n>>9:00 am - 1:00 pm", dialogText());
        // With an automatic end, the end is the start plus the limit, 10:00 + 1:30 = 11:30, and
        // the field is locked.
        pickTime(a, R.id.startTimeId, 10, 0);
        assertEquals("11:30", end.getText().toString());
        assertFalse(end.isEnabled());

        // cfg is the same object the space holds, so changing it takes effect on the open screen.
        cfg.setAutomaticEndDate(false);
        pickTime(a, R.id.startTimeId, 10, 0);
        // 10:00 to 12:00 is two hours, over the 90-minute limit, so the dialog states 1 h 30 min
        // as the maximum; 11:00 then fits.
        pickTime(a, R.id.endTimeId, 12, 0);
        assertEquals(String.format(a.getString(R.string.maximum_usage_time), 1, 30), dialogText());
        pickTime(a, R.id.endTimeId, 11, 0);
        assertEquals("11:00", end.getText().toString());

        // A disabled weekday config refuses any start time.
        cfg.setEnabled(false);
        pickTime(a, R.id.startTimeId, 10, 0);
        assertEquals(a.getString(R.string.common_space_enabled), dialogText());
    }

    /** My booking takes a new end alone, and a two-hour use may end at midnight. */
    @Test
    public void anEndAloneOrAtMidnightKeepsTheSchedule() {
        signedIn();
        Schedule day = new Schedule();
        day.setOpening_time("8:00 am");
        // The window runs from 8:00 am to 12:00 am, which is midnight, with a two-hour limit.
        day.setClosing_time("12:00 am");
        DayOfWeekConfig cfg = new DayOfWeekConfig();
        cfg.setTime(new ArrayList<>(List.of(day)));
        cfg.setReservationTimeLimit(120);
        List<DayOfWeekConfig> days = new ArrayList<>(List.of(cfg));
        Reservation space = G.getCommon_space_selected();
        space.setSunday(days); space.setMonday(days); space.setTuesday(days); space.setWednesday(days);
        space.setThursday(days); space.setFriday(days); space.setSaturday(days);
        booking("mine", ME, "re1", at(3, 10), 0);
        EditEventActivity a = start(EditEventActivity.class, editIntent("re1", null).putExtra("itemId", "mine"));
        TextView end = a.findViewById(R.id.endTimeId);
        // Only the end of the existing 10:00 to 11:00 booking changes, and the change is accepted.
        pickTime(a, R.id.endTimeId, 11, 30);
        assertEquals("11:30", end.getText().toString());
        pickTime(a, R.id.startTimeId, 22, 0);
        pickTime(a, R.id.endTimeId, 23, 30);
        assertEquals("23:30", end.getText().toString());

        // With an automatic end, a 22:00 start ends at 00:00 and a 21:00 start at 23:00; the saved
        // end_date is 23:00 on the booking's day.
        cfg.setAutomaticEndDate(true);
        pickTime(a, R.id.startTimeId, 22, 0);
        assertEquals("00:00", end.getText().toString());
        pickTime(a, R.id.startTimeId, 21, 0);
        assertEquals("23:00", end.getText().toString());
        save(a);
        assertEquals(at(3, 23).getTime(), ((Timestamp) read("Tickets/mine").get("end_date")).toDate());
    }

    @Test
    public void saveKeepsTheAdvanceNoticeAndTheCapacity() {
        signedIn();
        Calendar day = at(3, 10);
        booking("theirs", "p9", "re1", day, 0);
        booking("evening", "p9", "re1", at(3, 18), 0);
        // A booking today breaks the 24-hour advance notice from editIntent.
        book(editIntent("re1", "08:00"), at(0, 0), 10, 11);
        assertEquals(String.format(string(R.string.event_dates_invalid), 24), dialogText());
        // A reservationTermUp of 48 makes three days ahead too far, and the message gives 48 / 24
        // = 2 days.
        book(editIntent("re1", "08:00").putExtra("reservationTermUp", 48), day, 10, 11);
        assertEquals(String.format(string(R.string.event_dates_invalid_up), 2, string(R.string.days)), dialogText());
        // The slot already held by theirs is refused as in use, since the limit is one booking.
        book(editIntent("re1", "08:00"), day, 10, 11);
        assertEquals(string(R.string.event_dates_inuse), dialogText());

        // Special hours of 18:00 to 20:00 with a special limit of 2 let 18:00 to 19:00 be booked
        // beside the evening booking.
        G.setSpecial_opening_time("18:00");
        G.setSpecial_closing_time("20:00");
        G.setSpecial_reservationLimit(2);
        assertTrue(book(editIntent("re1", "08:00"), day, 18, 19).isFinishing());
        // theirs is rewritten with me as owner on the same slot; booking again with a limit of 5
        // then shows the general error dialog.
        booking("theirs", ME, "re1", day, 0);
        book(editIntent("re1", "08:00").putExtra("reservationLimit", 5), day, 10, 11);
        assertEquals(string(R.string.event_error_message), dialogText());
    }

    /** S-f2: my own booking does not count against itself when I re-time it. */
    @Test
    public void reTimingMyBookingOverItsOwnSlotIsAccepted() {
        signedIn();
        booking("mine", ME, "re1", at(3, 10), 0);
        EditEventActivity a = start(EditEventActivity.class, editIntent("re1", "08:00").putExtra("itemId", "mine"));
        // Only the end moves, to 11:30, overlapping the booking's own slot; the save passes and
        // end_date becomes 11:30 that day.
        pickTime(a, R.id.endTimeId, 11, 30);
        save(a);
        assertTrue(a.isFinishing());
        assertEquals(at(3, 11).getTimeInMillis() + 30 * 60000, ((Timestamp) read("Tickets/mine").get("end_date")).toDate().getTime());
    }

    /** S-f3: a parent space counts the bookings written under my own real estate. */
    @Test
    public void aParentSpaceCountsTheBookingsOfMyEstate() {
        signedIn();
        G.setParent_id("re0");
        G.setCommonAreaAutoAuthorization(true);
        // The existing booking is under re1 while the new one is for the parent re0's space, yet
        // 10:00 to 11:00 is refused as in use and 12:00 to 13:00 is accepted.
        booking("theirs", "p9", "re1", at(3, 10), 0);
        book(editIntent("re0", "08:00"), at(3, 0), 10, 11);
        assertEquals(string(R.string.event_dates_inuse), dialogText());
        assertTrue(book(editIntent("re0", "08:00"), at(3, 0), 12, 13).isFinishing());
        // The new ticket is whichever of the two is not theirs; it is written under re1 and, with
        // auto-authorization on, gets status 2.
        DocumentSnapshot mine = tickets().get(tickets().get(0).getId().equals("theirs") ? 1 : 0);
        assertEquals("re1", mine.get("real_estate_id"));
        assertEquals(2L, mine.get("status"));
    }

    private Intent listIntent(int type) {
        return new Intent().putExtra("realEstateId", "re1").putExtra("reservationTypeId", type).putExtra("condo", condo());
    }

    private Intent calendarIntent() {
        return new Intent().putExtra("realEstateId", "re1").putExtra("commonSpaceId", "s1").putExtra("commonSpaceName", "Gym")
                .putExtra("opening_time", "08:00").putExtra("closing_time", "20:00").putExtra("condo", condo());
    }

    /**
     * A null opening also nulls the closing time, so the hours come from the selected space's
     * weekday schedules. The other extras set one booking at most, 24 hours' notice and a farthest
     * term of 2400.
     */
    private Intent editIntent(String realEstate, String opening) {
        return new Intent().putExtra("realEstateId", realEstate).putExtra("commonSpaceId", "s1").putExtra("condo", condo())
                .putExtra("opening_time", opening).putExtra("closing_time", opening == null ? null : "20:00")
                .putExtra("reservationLimit", 1).putExtra("reservationTerm", 24).putExtra("reservationTermUp", 2400);
    }

    /**
     * Reads c1 from the profile and sets its id after toObject, so the condo extra carries c1.
     */
    private Condo condo() {
        Condo c = read("profiles/" + ME + "/Condos/c1").toObject(Condo.class);
        c.setCondoId("c1");
        return c;
    }

    /**
     * setClass points the given intent at the activity, so an intent taken from nextStarted and
     * one built bare can both start it.
     */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        idle();
        return a;
    }

    /**
     * Opens the edit screen on the day, picks whole-hour start and end times and saves; callers
     * then check the dialog or isFinishing.
     */
    private EditEventActivity book(Intent extras, Calendar day, int from, int to) {
        EditEventActivity a = start(EditEventActivity.class, extras.putExtra("lastClickedDate", day.getTime()));
        pickTime(a, R.id.startTimeId, from, 0);
        pickTime(a, R.id.endTimeId, to, 0);
        save(a);
        return a;
    }

    private static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
        idle();
    }

    /**
     * The field's click opens a TimePickerDialog; updateTime and OK deliver the time as a user's
     * confirmation would.
     */
    private static void pickTime(Activity a, int field, int hour, int minute) {
        a.findViewById(field).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each booking lasts one hour, is for space s1, and stores its day's yyyyMMdd digits as an
     * integer in start_number.
     */
    private void booking(String id, String owner, String realEstate, Calendar start, int status) {
        Date end = new Date(start.getTimeInMillis() + 3600000);
        put("Tickets/" + id, "id", id, "title", id, "owner", owner, "status", status, "real_estate_id", realEstate,
                "common_space_id", "s1", "start_number", Integer.parseInt(day(start)), "start_date", start.getTime(), "end_date", end);
    }

    /**
     * Idles so the query's Task completes before getResult, which throws if it has not.
     */
    private List<DocumentSnapshot> tickets() {
        Task<com.google.firebase.firestore.QuerySnapshot> t = db.collection("Tickets").get();
        idle();
        return t.getResult().getDocuments();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns null once the latest dialog is dismissed, so an old message is not taken for a new
     * one.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * Today moved by the given days, at the hour sharp; e.g. at(3, 10) is three days from now at
     * 10:00:00.000 local time.
     */
    private static Calendar at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String day(Calendar c) {
        return day(c.getTime());
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(d);
    }

    private static List<View> rows(RecyclerView rv) {
        // RecyclerView creates children only once measured and laid out, so a 480x4000 px frame is
        // forced; only the children that layout attached are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(((MenuOptions) list.getItemAtPosition(i)).getTitle());
        return out;
    }

    private static List<String> texts(List<View> rows) {
        List<String> out = new ArrayList<>();
        for (View r : rows) out.add(((TextView) r.findViewById(R.id.titleId)).getText().toString());
        return out;
    }

    /**
     * Depth-first walk that collects matching views in tree order, the order the date wheels are
     * indexed by.
     */
    private static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }

    /**
     * Reads a private field by reflection; a missing field or failed access becomes an
     * AssertionError that fails the test.
     */
    private static <T> T field(Class<?> owner, String name, Object of, Class<T> type) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(of));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the day's cell on the current month's page. */
    private static void clickDay(CalendarView cal, Calendar day) {
        for (GridView grid : find(cal, GridView.class, new ArrayList<>())) {
            // Several month pages may be built. A page counts as the day's month when its 16th
            // cell, mid-grid, falls in that month, since its first and last cells can spill into
            // the neighbouring months.
            if (!day((Date) grid.getItemAtPosition(15)).startsWith(day(day).substring(0, 6))) continue;
            for (int i = 0; i < grid.getCount(); i++) {
                if (!day((Date) grid.getItemAtPosition(i)).equals(day(day))) continue;
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                idle();
                return;
            }
        }
        fail("no cell for " + day(day));
    }

    /** Swipes the row open and taps its Delete button. */
    private static void swipeAndDelete(Activity a, RecyclerView list, int pos) {
        View row = rows(list).get(pos);
        // Instead of a drag, the activity's private swipeHelper callback is told the row was
        // swiped left. A down and up 10 px in from the row's top-right corner then hits the
        // revealed Delete button.
        field(ReservationCalendarActivity.class, "swipeHelper", a, ItemTouchHelper.Callback.class)
                .onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
        float x = row.getRight() - 10, y = row.getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Picasso loads on its own threads and retries on the clock, so the spinner is awaited (up to 5 s). */
    private static void awaitGone(View bar) throws InterruptedException {
        // Up to 100 rounds, each sleeping 20 ms and running 50 ms of the main looper, before the
        // spinner must be gone.
        for (int i = 0; i < 100 && bar.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, bar.getVisibility());
    }
}
