/*
 * Tests Main_Activity with speedometer_service under Robolectric. The tests cover the launcher
 * start, the speedometer fed by simulated GPS fixes with totals written on stop and restored on
 * the next start, and navigation through the drawer and the settings menu item. The speedometer
 * field serves the service before each test, so the screen's bind reaches a real instance. The
 * second half of the fix test replaces it with a new one. The text helper is also used by the
 * other test classes.
 */
package com.obvelio.ssports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same intent is used for both serves, so each bind matches the registered component.
     */
    private final Intent speedometerIntent = new Intent(Host.app(), speedometer_service.class);
    /**
     * As a field initialiser, this runs for every test before its body starts.
     */
    private ServiceController<speedometer_service> speedometer =
            Host.serve(speedometer_service.class, speedometerIntent);

    /**
     * This casts to TextView, so it fits only label ids. Other test classes import it statically.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsMainFragment() {
        // The launcher intent is resolved from the manifest, so the screen starts the way a tap on
        // the home screen icon would start it.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Main_Activity activity = Robolectric.<Main_Activity>buildActivity(Main_Activity.class, launch).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_frame) instanceof Main_Fragment);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings).isVisible());
    }

    @Test
    public void speedometerShowsFixesAndKeepsTotals() throws Exception {
        Host.grantLocation();
        ActivityController<Main_Activity> controller = Robolectric.buildActivity(Main_Activity.class).setup();
        Main_Activity activity = controller.get();
        // Settling lets the screen's startup work finish. The unit label then reads km, from the
        // default 1000 m per unit.
        Host.settle();
        assertEquals(activity.getString(R.string.km), text(activity, R.id.measuring_text));

        // The first good fix only starts the 5 s wait, and shows as a weak signal.
        Host.fix(0, 5);
        assertEquals(activity.getString(R.string.accuracy_weak_signal), text(activity, R.id.accuracy));
        Host.advance(5000);
        // Each step of 0.0001 degrees of latitude moves about 11.06 m, so two steps give 22.1 m,
        // shown as "0.02".
        Host.fix(0.0001, 5);
        Host.advance(1000);
        Host.fix(0.0002, 5);
        // 11.06 m in 5 s and 11.06 m in 1 s, averaged over three slots: 15926 m/h.
        assertEquals("16", text(activity, R.id.speed));
        assertEquals("0.02", text(activity, R.id.distance));
        assertEquals("0.02", text(activity, R.id.distance_session));
        // The 5 m accuracy of the fix is shown as "± 5 m".
        assertEquals("± 5 m", text(activity, R.id.accuracy));

        LocationManager manager = Host.app().getSystemService(LocationManager.class);
        // With the GPS provider off, the screen reports no signal and shows an alert dialog.
        // advance(0) runs the work this posted to the main thread.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.advance(0);
        assertEquals(activity.getString(R.string.accuracy_no_signal), text(activity, R.id.accuracy));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The totals are expected in the database only after the screen stops and the service
        // loses its binding. Settling waits for the writes.
        controller.pause().stop();
        speedometer.unbind();
        Host.settle();
        try (Cursor cursor = new Database_helper(Host.app()).getReadableDatabase().rawQuery(
                "SELECT F_VALUE FROM TABLE_NAME WHERE F_NAME = ? OR F_NAME = ?",
                new String[]{"ODOMETER", "DAILY_ODOMETER"})) {
            // One overall ODOMETER row and one DAILY_ODOMETER row for today, each holding the 22.1
            // m travelled.
            assertEquals(2, cursor.getCount());
            while (cursor.moveToNext()) assertEquals(22.1, cursor.getDouble(0), 0.1);
        }

        // The next start restores the totals.
        speedometer = Host.serve(speedometer_service.class, speedometerIntent);
        // A new screen binds to the newly served service, which must load the stored totals.
        Main_Activity next = Robolectric.buildActivity(Main_Activity.class).setup().get();
        Host.settle();
        // The service here exists before the screen listens, so a fix sends the restored total.
        Host.fix(0.0002, 5);
        // A first fix adds no distance, so "0.02" is the restored 22.1 m.
        assertEquals("0.02", text(next, R.id.distance));
    }

    @Test
    public void drawerAndSettingsItemOpenScreens() {
        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The order of the array matches the drawer's item positions.
        Class<?>[] screens = {Stopwatch_activity.class, Workout_select_activity.class, Info_activity.class,
                Settings_activity.class};
        for (int position = 0; position < screens.length; position++) {
            // The position is also passed as the item id.
            drawer.performItemClick(null, position, position);
            assertEquals(screens[position].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The settings item is checked on three screens that each carry the options menu.
        for (Activity screen : new Activity[]{activity,
                Robolectric.buildActivity(Info_activity.class).setup().get(),
                Robolectric.buildActivity(Stopwatch_activity.class).setup().get()}) {
            shadowOf(screen).clickMenuItem(R.id.action_settings);
            assertEquals(Settings_activity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
