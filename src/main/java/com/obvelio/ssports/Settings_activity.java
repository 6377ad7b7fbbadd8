package com.obvelio.ssports;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user choose the units ("pref_miles/km": metres per unit, 1000 km or 1609 miles) and
 * the workout completion sound ("pref_ringtone") that the other screens read from the default
 * preferences.
 */
public class Settings_activity extends PreferenceActivity {

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          addPreferencesFromResource(R.xml.preferences);
     }
}
