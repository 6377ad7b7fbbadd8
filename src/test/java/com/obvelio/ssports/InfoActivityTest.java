/*
 * Runs Info_activity under Robolectric against the app's SQLite database. Each test writes rows
 * straight into TABLE_NAME (named totals and per-day DAILY_ODOMETER rows) or into
 * TABLE_TRAINING_NAME, opens the screen, waits for its background work and compares the text
 * shown. The tests cover the overall and daily totals with their unit labels, the max-speed reset
 * with and without a running Workout_service, paging through and deleting saved trainings, and
 * opening directly on a training id while its completion notification is cancelled.
 */
package com.obvelio.ssports;

import static com.obvelio.ssports.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * JUnit builds a new instance for each test method, so every test opens its own writable
     * handle.
     */
    private final SQLiteDatabase db = new Database_helper(Host.app()).getWritableDatabase();

    /**
     * This updates rather than inserts, so it relies on Database_helper having created a row with
     * that F_NAME. If no such row exists, nothing changes and the later assertions fail.
     */
    private void setInfo(String name, double value) {
        ContentValues values = new ContentValues();
        values.put("F_VALUE", value);
        db.update("TABLE_NAME", values, "F_NAME = ?", new String[]{name});
    }

    /**
     * Each call adds a separate day row. Dates use the dd/MM/yyyy form that the screen compares
     * with today and prints as the best day.
     */
    private void addDay(String date, double metres) {
        ContentValues values = new ContentValues();
        values.put("F_NAME", "DAILY_ODOMETER");
        values.put("F_VALUE", metres);
        values.put("F_DATE", date);
        db.insert("TABLE_NAME", null, values);
    }

    /**
     * This reads the stored value directly, so a test can tell what the screen shows apart from
     * what was written to the table.
     */
    private double storedMaxSpeed() {
        try (Cursor cursor = db.query("TABLE_NAME", new String[]{"F_VALUE"}, "F_NAME = ?",
                new String[]{"MAX_SPEED"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getDouble(0);
        }
    }

    /**
     * The date is derived from the type only to keep rows distinct, e.g. type 2 gives
     * "02/02/2026". Speeds are stored in metres per hour and shown in km/h, so 20000 reads "20".
     */
    private void addTraining(int type, double metres, double maxSpeed, double averageSpeed, String time) {
        ContentValues values = new ContentValues();
        values.put("TABLE_TRAINING_DATE", "0" + type + "/02/2026");
        values.put("TABLE_TRAINING_ODOMETER", metres);
        values.put("TABLE_TRAINING_MAX_SPEED", maxSpeed);
        values.put("TABLE_TRAINING_AVR_SPEED", averageSpeed);
        values.put("TABLE_TRAINING_TIME", time);
        values.put("TABLE_TRAINING_TYPE", type);
        db.insert("TABLE_TRAINING_NAME", null, values);
    }

    /**
     * setup drives create, start and resume. Host.settle then waits for the screen's AsyncTasks,
     * so the loaded values are on screen before the test reads them. A null intent opens the
     * screen with no training chosen.
     */
    private static Info_activity open(Intent intent) throws Exception {
        Info_activity activity = Robolectric.buildActivity(Info_activity.class, intent).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void overallStatisticsAndMaxSpeedReset() throws Exception {
        setInfo("ODOMETER", 12345);
        setInfo("MAX_SPEED", 25500);
        addDay(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()), 1000);
        addDay("01/02/2026", 5000);
        Info_activity activity = open(null);
        // 12345 m at the default 1000 m per unit shows as "12.35".
        assertEquals("12.35", text(activity, R.id.info_activity_odometer));
        // The first day row carries today's date, so its 1000 m is today's total. The 5000 m row
        // is the best day, shown with its date in parentheses.
        assertEquals("1.00", text(activity, R.id.info_activity_today_odometer));
        assertEquals("5.00", text(activity, R.id.info_activity_best_odometer));
        assertEquals("(01/02/2026)", text(activity, R.id.info_activity_best_date));
        // 25500 m/h is 25.5 km/h and is shown as "26".
        assertEquals("26", text(activity, R.id.info_activity_max_speed));
        assertEquals(activity.getString(R.string.km), text(activity, R.id.m_t_0));
        assertEquals(activity.getString(R.string.kmh), text(activity, R.id.m_t_h_3));

        // With no workout running, the reset clears both the label and the stored row.
        activity.findViewById(R.id.button_reset_max_speed).performClick();
        assertEquals("0", text(activity, R.id.info_activity_max_speed));
        assertEquals(0, storedMaxSpeed(), 0);
    }

    @Test
    public void maxSpeedResetGoesToTheRunningWorkout() throws Exception {
        Host.grantLocation();
        setInfo("MAX_SPEED", 25500);
        Bundle basic = new Bundle();
        basic.putInt(Workout_service.TRAINING_TYPE, 3);
        // A basic workout (type 3) is started by the intent. Host.serve makes the screen's
        // bindService reach this service instance.
        ServiceController<Workout_service> service = Host.serve(Workout_service.class,
                new Intent(Host.app(), Workout_service.class).putExtra(Workout_service.DATA, basic)).startCommand(0, 1);
        Host.settle();
        Info_activity activity = open(null);
        // While the workout runs, the screen shows "25" rather than the "26" it shows from the
        // stored value alone.
        assertEquals("25", text(activity, R.id.info_activity_max_speed));

        // The reset is sent to the running service: its max speed reads "0", while the stored row
        // keeps 25500.
        activity.findViewById(R.id.button_reset_max_speed).performClick();
        assertEquals("0", service.get().getMax_speed());
        assertEquals(25500, storedMaxSpeed(), 0);
        // Destroying the service keeps it from running past this test.
        service.destroy();
    }

    @Test
    public void trainingResultsPickDeleteAndNone() throws Exception {
        // On the empty table these rows get ids 1 and 2, which the screen shows in
        // results_fragment_id.
        addTraining(1, 5000, 20000, 10000, "30:00");
        addTraining(2, 3000, 15000, 9000, "20:00");
        // Without an id in the intent, the results open on the first training: type 1 shows the
        // distance tab title, 5000 m shows "5.00", and 20000 and 10000 m/h show "20" and "10".
        Info_activity activity = open(null);
        assertEquals(activity.getString(R.string.workout_tab_distance), text(activity, R.id.results_fragment_type));
        assertEquals("5.00", text(activity, R.id.results_fragment_distance));
        assertEquals("20", text(activity, R.id.results_fragment_max_speed));
        assertEquals("10", text(activity, R.id.results_fragment_avr_speed));
        assertEquals("30:00", text(activity, R.id.results_fragment_time));
        assertEquals("1", text(activity, R.id.results_fragment_id));
        assertEquals(activity.getString(R.string.kmh), text(activity, R.id.m_t_01));

        NumberPicker picker = activity.findViewById(R.id.training_picker);
        picker.setValue(1);
        // NumberPicker.setValue does not call the change listener, so the test calls it by hand,
        // as a user swipe would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
        assertEquals(activity.getString(R.string.workout_tab_duration), text(activity, R.id.results_fragment_type));
        assertEquals("3.00", text(activity, R.id.results_fragment_distance));
        assertEquals("2", text(activity, R.id.results_fragment_id));

        // Deleting the last training shows the one before it; deleting that leaves none.
        activity.findViewById(R.id.button_delete_training).performClick();
        // The delete finishes in the background, so the test waits before reading the id now
        // shown.
        Host.settle();
        assertEquals("1", text(activity, R.id.results_fragment_id));
        activity.findViewById(R.id.button_delete_training).performClick();
        Host.settle();
        // Once no trainings remain, the results container holds a single TextView with the
        // no-results text in place of the fields.
        ViewGroup results = activity.findViewById(R.id.training_results);
        assertEquals(1, results.getChildCount());
        assertEquals(activity.getString(R.string.training_no_results),
                ((TextView) results.getChildAt(0)).getText().toString());
    }

    @Test
    public void openedOnATrainingCancelsItsNotification() throws Exception {
        addTraining(1, 5000, 20000, 10000, "30:00");
        addTraining(3, 1000, 9000, 8000, "05:00");
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        // The completion notification is posted first, so the test can check that opening on a
        // training cancels it.
        notifications.notify(Workout_service.NOTIFICATION_ID_TRAINING_COMPLETED,
                new Notification.Builder(Host.app()).setSmallIcon(R.mipmap.speedometer).build());
        Bundle bundle = new Bundle();
        // INFO_DATA serves as both the extra key and the key inside the bundle. Here it names
        // training 2, the basic one.
        bundle.putLong(Info_activity.INFO_DATA, 2);
        Info_activity activity = open(new Intent(Host.app(), Info_activity.class).putExtra(Info_activity.INFO_DATA, bundle));
        // Opening with an id switches the ViewPager to page 1, the results page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.info_container)).getCurrentItem());
        assertEquals("2", text(activity, R.id.results_fragment_id));
        assertEquals(activity.getString(R.string.workout_tab_basic), text(activity, R.id.results_fragment_type));
        assertNull(shadowOf(notifications).getNotification(Workout_service.NOTIFICATION_ID_TRAINING_COMPLETED));

        // A training deleted since its notification: the results open on the first one.
        bundle.putLong(Info_activity.INFO_DATA, 9);
        // Id 9 matches no row, so the screen falls back to training 1 instead of failing.
        activity = open(new Intent(Host.app(), Info_activity.class).putExtra(Info_activity.INFO_DATA, bundle));
        assertEquals("1", text(activity, R.id.results_fragment_id));
    }
}
