/*
 * Checks the unit preference from the settings screen to the speedometer. The default value is
 * "1000". Picking the second entry in its list dialog stores "1609", and a stored ODOMETER of
 * 16090 m then shows as "10.00" with the miles label on Main_Activity.
 */
package com.obvelio.ssports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void milesChangeTheSpeedometer() throws Exception {
        Settings_activity settings = Robolectric.setupActivity(Settings_activity.class);
        // The key contains a slash and is used exactly as the preference XML names it.
        ListPreference units = (ListPreference) settings.findPreference("pref_miles/km");
        assertEquals("1000", units.getValue());
        ListView list = settings.getListView();
        // Clicking the first row opens the preference's list dialog. The advance lets the dialog
        // show before an item is clicked.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Host.advance(100);
        // Item 1 is the second entry, whose value is 1609.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.advance(100);
        assertEquals("1609", units.getValue());

        ContentValues odometer = new ContentValues();
        // 16090 m divided by 1609 m per mile gives exactly 10.00.
        odometer.put("F_VALUE", 16090);
        new Database_helper(Host.app()).getWritableDatabase().update("TABLE_NAME", odometer, "F_NAME = ?",
                new String[]{"ODOMETER"});
        // The service is served before the screen is set up, so the screen's bind reaches this
        // instance, which holds the stored total.
        Host.serve(speedometer_service.class, new Intent(Host.app(), speedometer_service.class));
        Host.grantLocation();
        Main_Activity main = Robolectric.setupActivity(Main_Activity.class);
        Host.settle();
        // The service here exists before the screen listens, so a fix sends the restored total.
        Host.fix(0, 5);
        assertEquals("10.00", MainActivityTest.text(main, R.id.distance));
        assertEquals(main.getString(R.string.miles), MainActivityTest.text(main, R.id.measuring_text));
    }
}
