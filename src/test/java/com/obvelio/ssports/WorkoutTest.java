/*
 * Runs whole workouts under Robolectric in the order the app uses. The select form produces the
 * intent, Workout_service is served and started from that intent, and Main_Activity shows
 * Workout_Fragment on top. Simulated GPS fixes and clock advances then drive each workout to its
 * end, by goal, by time or by the stop dialog. The tests check the ongoing and completion
 * notifications, the single row saved in TABLE_TRAINING_NAME, and the Info_activity that the
 * notification or the stop opens. The service and main fields hold the current test's run for the
 * helpers and tearDown.
 */
package com.obvelio.ssports;

import static com.obvelio.ssports.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

    /**
     * start sets this field. selectSendsEachKindWithItsGoal never does, and tearDown relies on the
     * static isRunning flag to avoid touching it then.
     */
    private ServiceController<Workout_service> service;
    private ActivityController<Main_Activity> main;
    /**
     * One shadow of the app's NotificationManager serves the whole test, for both the ongoing and
     * the completion notification.
     */
    private final ShadowNotificationManager notifications =
            shadowOf(Host.app().getSystemService(NotificationManager.class));

    @Before
    public void setUp() {
        Host.grantLocation();
    }

    @After
    public void tearDown() {
        // isRunning is static on Workout_service, so the service is destroyed only when a test
        // left it running.
        if (Workout_service.isRunning) service.destroy();
    }

    /** Workout_select_activity as the user fills it in; returns the intent it starts the service with. */
    private static Intent select(int type, int field, String goal) {
        // Each call builds a fresh form, so the checks below see only this submission.
        Workout_select_activity select = Robolectric.setupActivity(Workout_select_activity.class);
        ((RadioButton) select.findViewById(type)).setChecked(true);
        // Field 0 is used for the basic kind and leaves both goal fields empty.
        if (field != 0) ((EditText) select.findViewById(field)).setText(goal);
        select.findViewById(R.id.workout_start).performClick();
        // The result is null when the goal was rejected. In that case the activity checks are
        // skipped and the test checks the toast instead.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        if (started != null) {
            assertEquals(Main_Activity.class.getName(),
                    shadowOf(select).getNextStartedActivity().getComponent().getClassName());
            assertTrue(select.isFinishing());
        }
        return started;
    }

    /** Runs the workout the way Android does: the service from the intent, then Main_Activity on top. */
    private Main_Activity start(int type, int field, String goal) throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1, as a first startService call would.
        service = Host.serve(Workout_service.class, select(type, field, goal)).startCommand(0, 1);
        main = Robolectric.buildActivity(Main_Activity.class);
        // Host.show is used rather than setup alone, so the window is reported visible as it is on
        // a device.
        Host.show(main);
        Host.settle();
        // While a workout runs, Main_Activity must show Workout_Fragment instead of the
        // speedometer.
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.main_frame) instanceof Workout_Fragment);
        return main.get();
    }

    /** The saved training row: type, distance, max speed, average speed, time. */
    private static Cursor lastTraining() {
        // The query has no WHERE clause, and exactly one row is required, so each test that calls
        // this saves one training. Columns 0 to 5 are id, type, distance, max speed, average speed
        // and time, and the caller closes the cursor.
        Cursor cursor = new Database_helper(Host.app()).getReadableDatabase().rawQuery(
                "SELECT _id, TABLE_TRAINING_TYPE, TABLE_TRAINING_ODOMETER, TABLE_TRAINING_MAX_SPEED,"
                        + " TABLE_TRAINING_AVR_SPEED, TABLE_TRAINING_TIME FROM TABLE_TRAINING_NAME", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }

    /** The completion notification leads to Info_activity on the saved row and plays the chosen sound. */
    private long assertCompleted(String sound) {
        // The service must have called stopSelf when the workout ended.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Notification done = notifications.getNotification(Workout_service.NOTIFICATION_ID_TRAINING_COMPLETED);
        // The sound URI is compared as text: "default ringtone" when pref_ringtone is unset,
        // otherwise the chosen URI.
        assertEquals(sound, done.sound.toString());
        // The pending intent holds more than one intent. The second one must open Info_activity,
        // and its bundle carries the saved training's id.
        Intent[] opens = shadowOf(done.contentIntent).getSavedIntents();
        assertEquals(Info_activity.class.getName(), opens[1].getComponent().getClassName());
        service.destroy();
        return opens[1].getBundleExtra(Info_activity.INFO_DATA).getLong(Info_activity.INFO_DATA);
    }

    /** Stops the workout after the given time by the stop button and its dialog; returns the saved training's id. */
    private long stopByDialog(Main_Activity activity, long after) {
        Host.advance(after);
        activity.findViewById(R.id.stop_training).performClick();
        // Confirming the dialog's positive button ends the workout. advance(0) runs what the
        // confirmation posted to the main thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.advance(0);
        return assertCompleted("default ringtone");
    }

    @Test
    public void selectSendsEachKindWithItsGoal() {
        Bundle distance = select(R.id.workout_type_distance, R.id.workout_distance_goal, "5.5")
                .getBundleExtra(Workout_service.DATA);
        assertEquals(1, distance.getInt(Workout_service.TRAINING_TYPE));
        // The distance goal travels as a double, 5.5, while the duration goal below is an int, 30
        // minutes.
        assertEquals(5.5, distance.getDouble(Workout_service.TRAINING_DISTANCE), 0);
        Bundle duration = select(R.id.workout_type_duration, R.id.workout_time_goal, "30")
                .getBundleExtra(Workout_service.DATA);
        assertEquals(2, duration.getInt(Workout_service.TRAINING_TYPE));
        assertEquals(30, duration.getInt(Workout_service.TRAINING_TIME));
        assertEquals(3, select(R.id.workout_type_basic, 0, null).getBundleExtra(Workout_service.DATA)
                .getInt(Workout_service.TRAINING_TYPE));

        // Duration is chosen but the goal is typed in the distance field, so the time field is
        // empty, no service starts and the no-goal toast shows.
        assertNull(select(R.id.workout_type_duration, R.id.workout_distance_goal, "5"));
        assertEquals(Host.app().getString(R.string.toast_workout_no_goal), ShadowToast.getTextOfLatestToast());
        // The toast count is reset so that only the two zero-goal rejections below are counted.
        ShadowToast.reset();
        assertNull(select(R.id.workout_type_duration, R.id.workout_time_goal, "0"));
        assertNull(select(R.id.workout_type_distance, R.id.workout_distance_goal, "0"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void distanceWorkoutCountsPausesAndEndsAtTheGoal() throws Exception {
        String sound = "content://settings/system/notification_sound";
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("pref_ringtone", sound).commit();
        // A goal of "0.05" at 1000 m per unit is 50 m.
        Main_Activity activity = start(R.id.workout_type_distance, R.id.workout_distance_goal, "0.05");
        assertEquals(activity.getString(R.string.workout_distance), activity.getActionBar().getTitle());
        Host.fix(0, 5);
        Host.advance(5000);
        // The first fix only starts the wait. The fix 5 s later adds 11.06 m, which leaves 38.94 m
        // ("0.04") and is 22 % of 50 m.
        Host.fix(0.0001, 5);
        // 11.06 m of 50 m.
        assertEquals("0.01", text(activity, R.id.distance_session));
        assertEquals("0.04", text(activity, R.id.workout_fragment_remaining));
        assertEquals("22", text(activity, R.id.workout_fragment_percentage));

        activity.findViewById(R.id.pause_training).performClick();
        assertEquals(activity.getString(R.string.toast_training_paused), ShadowToast.getTextOfLatestToast());
        MyChronometer chronometer = (MyChronometer) service.get().getChronometer();
        long paused = chronometer.getTime();
        Host.advance(1000);
        // The move from 0.0001 to 0.0002 happens during the pause, so the distance and the
        // chronometer both stay put.
        Host.fix(0.0002, 5);
        assertEquals("0.01", text(activity, R.id.distance_session));
        assertEquals(paused, chronometer.getTime());

        activity.findViewById(R.id.resume_training).performClick();
        assertEquals(activity.getString(R.string.toast_training_resumed), ShadowToast.getTextOfLatestToast());
        Host.advance(1000);
        // Only the move from 0.0002 to 0.0003 after the resume counts: 22.1 m in total, which is
        // 44 % of 50 m.
        Host.fix(0.0003, 5);
        assertEquals("0.02", text(activity, R.id.distance_session));
        assertEquals("44", text(activity, R.id.workout_fragment_percentage));

        // Away from the screen, an ongoing notification shows the workout.
        main.pause().stop();
        Notification ongoing = notifications.getNotification(Workout_service.NOTIFICATION_ID);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The loop visits latitudes 0.0004, 0.0005 and 0.0006, with 0.0007 past the bound. The fix
        // at 0.0006 brings the total to 55.3 m, past the 50 m goal, which ends the workout.
        for (double latitude = 0.0004; latitude < 0.00065; latitude += 0.0001) {
            Host.advance(1000);
            Host.fix(latitude, 5);
        }
        long id = assertCompleted(sound);
        try (Cursor row = lastTraining()) {
            assertEquals(id, row.getLong(0));
            assertEquals(1, row.getInt(1));
            // The running time is 5 + 1 + 3 = 9 s with the paused second left out, so "00:09" and
            // 55.3 m in 9 s give an average of about 22120 m/h.
            assertEquals(55.3, row.getDouble(2), 0.1);
            assertEquals(39500, row.getDouble(3), 400);
            assertEquals(55.3 / 9 * 3600, row.getDouble(4), 10);
            assertEquals("00:09", row.getString(5));
        }
    }

    @Test
    public void durationWorkoutCountsDownAndEndsOnTime() throws Exception {
        Main_Activity activity = start(R.id.workout_type_duration, R.id.workout_time_goal, "1");
        // The one-minute goal counts down from "01:00".
        assertEquals("01:00", text(activity, R.id.workout_fragment_remaining));
        Host.advance(15500);
        // 15.5 s into the 60 s goal, the remaining time reads "00:45" and the percentage reads 25.
        assertEquals("00:45", text(activity, R.id.workout_fragment_remaining));
        assertEquals("25", text(activity, R.id.workout_fragment_percentage));

        // Another 44.5 s reaches exactly 60 s, which ends the workout on time.
        Host.advance(44500);
        assertCompleted("default ringtone");
        try (Cursor row = lastTraining()) {
            assertEquals(2, row.getInt(1));
            assertEquals("01:00", row.getString(5));
        }
    }

    @Test
    public void stopDialogSavesAndOpensTheTraining() throws Exception {
        // A basic workout has no goal and ends only through the stop dialog.
        Main_Activity activity = start(R.id.workout_type_basic, 0, null);
        long id = stopByDialog(activity, 2000);
        try (Cursor row = lastTraining()) {
            assertEquals(3, row.getInt(1));
            assertEquals("00:02", row.getString(5));
        }
        // After the stop, Main_Activity opens Info_activity with the saved training's id, the same
        // id the notification carries.
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Info_activity.class.getName(), info.getComponent().getClassName());
        assertEquals(id, info.getBundleExtra(Info_activity.INFO_DATA).getLong(Info_activity.INFO_DATA));

        // Opening that intent must show the saved basic training.
        Info_activity opened = Robolectric.buildActivity(Info_activity.class, info).setup().get();
        Host.settle();
        assertEquals(String.valueOf(id), text(opened, R.id.results_fragment_id));
        assertEquals(opened.getString(R.string.workout_tab_basic), text(opened, R.id.results_fragment_type));
    }

    @Test
    public void stopInTheFirstSecondSavesATrainingOfNoTime() throws Exception {
        Main_Activity activity = start(R.id.workout_type_basic, 0, null);
        // Stopped after 0.5 s, the workout saves a row with time "00:00" and an average speed of
        // 0.
        long id = stopByDialog(activity, 500);
        try (Cursor row = lastTraining()) {
            assertEquals(id, row.getLong(0));
            assertEquals(0, row.getDouble(4), 0);
            assertEquals("00:00", row.getString(5));
        }
    }

    @Test
    public void workoutEndedWhileAwayReopensOnTheSpeedometer() throws Exception {
        start(R.id.workout_type_duration, R.id.workout_time_goal, "1");
        // The screen is stopped and the 60 s goal passes while it is away.
        main.pause().stop();
        Host.advance(60000);
        assertCompleted("default ringtone");
        // The speedometer service is served before recreation, so the screen's bind to it is
        // answered.
        Host.serve(speedometer_service.class, new Intent(Host.app(), speedometer_service.class));
        main.recreate();
        // With the workout over, the recreated screen shows the speedometer's Main_Fragment again.
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.main_frame) instanceof Main_Fragment);
    }

    @Test
    public void nextWorkoutOpensItsOwnTrainingWhileAnEarlierNotificationWaits() throws Exception {
        start(R.id.workout_type_duration, R.id.workout_time_goal, "1");
        Host.advance(60000);
        long first = assertCompleted("default ringtone");
        // The first screen is destroyed and the started services cleared, so the next select reads
        // only the second workout's intent.
        main.pause().stop().destroy();
        shadowOf(Host.app()).clearStartedServices();

        Main_Activity activity = start(R.id.workout_type_basic, 0, null);
        long second = stopByDialog(activity, 2000);
        // The second training is the next row, and the stop opens it rather than the first
        // training, whose notification is still waiting.
        assertEquals(first + 1, second);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(second, info.getBundleExtra(Info_activity.INFO_DATA).getLong(Info_activity.INFO_DATA));
    }
}
