/*
 * Shows a two-tab statistics screen. Tab 0 reads overall distance and speed figures from the
 * database or from a running Workout_service, and tab 1 lists saved trainings in a NumberPicker
 * and lets the user delete one. The activity links ActionBar tabs and a ViewPager so each follows
 * the other. When started with an INFO_DATA bundle, it stores the training id in the static db_id,
 * jumps to tab 1, cancels the completion notification and stops the service. Each fragment loads
 * its data with its own AsyncTask, divides stored values by the "pref_miles/km" preference and
 * redraws through its own updateScreen.
 */
package com.obvelio.ssports;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Information screen with overall statistics and training results
 */
public class Info_activity extends Activity {
    /**
     * Serves twice: as the name of the Bundle extra in the starting Intent, and as the key of the
     * long id inside that Bundle.
     */
    public static final String INFO_DATA = "INFO_DATA";
    /**
     * Static so that the results fragment, which the pager creates separately, can read the id the
     * activity took from its Intent; 0 means there is no training to preselect.
     */
    private static int db_id = 0;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // it is possible to hide icon, but keep the space
        getActionBar().setLogo(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Create the adapter that will return a fragment for each of the 2
        // primary sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.info_container);
        // The pager hosts two fragments, built on demand by SectionsPagerAdapter.getItem for
        // positions 0 and 1.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        //next two lines will make tabs to work with pager
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Half of a two-way link: swiping selects the matching tab here, and onTabSelected
                // below moves the pager when a tab is tapped.
                getActionBar().setSelectedNavigationItem(position);
            }
        });
        // Tabs are added after the pager listener is set, and both use the same 0/1 positions as
        // the adapter, so tab index and page index always match.
        final ActionBar actionBar = getActionBar();
        // Specify that tabs should be displayed in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab,
                                        android.app.FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab,
                                      android.app.FragmentTransaction ft) {
                // used together with mViewPager.setOnPageChangeListener
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab,
                                        android.app.FragmentTransaction ft) {
            }
        };
        // Add 2 tabs for 2 fragments
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.info_tab_general))
                .setTabListener(tabListener));
        // The second tab is the training results page, index 1, which the notification path below
        // selects.
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.info_tab_training))
                .setTabListener(tabListener));
        // now let's prepare to open training results
        if (getIntent() != null) {
            // The extra is itself a Bundle; with no such extra the screen simply opens on the
            // general tab and db_id keeps its current value.
            Bundle bundle = getIntent().getBundleExtra(INFO_DATA);
            if (bundle != null) {
                // The long id is narrowed to int to match the idS list, whose entries are narrowed
                // from getLong the same way, so the later lookup compares equal values.
                db_id = (int) bundle.getLong(INFO_DATA);
                // Pager and tab are both set to index 1 so that the results page and its tab are
                // shown together.
                mViewPager.setCurrentItem(1);
                getActionBar().setSelectedNavigationItem(1);
                // since user has opened the result - no need for notification anymore
                NotificationManager notification_manager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the completion notification that led here, using the id constant that
                // Workout_service defines for it.
                notification_manager.cancel(Workout_service.NOTIFICATION_ID_TRAINING_COMPLETED);
                // and service is no more needed
                if (Workout_service.isRunning) {
                    // stopService is called only when the service reports it is running, as read
                    // from its static flag.
                    Intent intent = new Intent(this, Workout_service.class);
                    stopService(intent);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_drawer, menu);
        // The settings item of the inflated menu is handled in onOptionsItemSelected below.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Settings opens Settings_activity and reports the item handled; every other item,
        // including the home-as-up arrow, goes to the default handling.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, Settings_activity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * First fragment shows overall information
     * Like odometer, max speed, etc
     */
    public static class Info_fragment extends Fragment {
        /**
         * Display strings for the general tab, filled by GetData from the database or by
         * onServiceConnected from the running service; they stay null until loaded.
         */
        private String odometer = null;
        private String odometer_today = null;
        private String odometer_best = null;
        private String max_speed = null;
        private String best_date = null;
        /**
         * Set in onPreExecute as dd/MM/yyyy and matched in the background query against the F_DATE
         * column.
         */
        private String today_date;
        private String measurement_text; // what measurement system we are using - km or miles
        private String measurement_text_speed; // kmh or mph?

        public Info_fragment() {
        }

        @Override
        public void onStart() {
            super.onStart();
            // what measurement do we use, default will be km
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // The preference holds a number as a string; the value 1000, also the default, selects
            // the km labels and any other value selects the miles labels. GetData divides stored
            // values by the same number.
            if (Integer.valueOf(sharedPrefs.getString("pref_miles/km",
                    "1000")) == 1000) {
                measurement_text = getResources().getString(R.string.km);
                measurement_text_speed = getResources().getString(R.string.kmh);
            } else {
                measurement_text = getResources().getString(R.string.miles);
                measurement_text_speed = getResources().getString(R.string.mph);
            }
        }

        @Override
        public void onStop() {
            // Undoes the bind made in GetData.onPreExecute; resetting bound makes a later stop
            // skip the unbind.
            if (bound) {
                getActivity().unbindService(connection);
                bound = false;
            }
            super.onStop();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Loading starts as the view is created; the result reaches the screen through
            // onPostExecute, or through the service connection when the service is running.
            new GetData().execute();
            View layout = inflater.inflate(R.layout.fragment_info, container,
                    false);
            Button button = (Button) layout.findViewById(R.id.button_reset_max_speed);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While the service runs, its in-memory maximum is reset through the binding
                    // and the database is left alone; otherwise the stored MAX_SPEED row is
                    // overwritten.
                    if (Workout_service.isRunning) {
                        // If the bind has not connected yet, the service is not reset, but the
                        // screen below still shows 0.
                        if (bound) {
                            workout_service.resetMaxSpeed();
                        }
                    } else {
                        SQLiteOpenHelper database_helper = new Database_helper(
                                getActivity());
                        SQLiteDatabase db = database_helper.getWritableDatabase();
                        try {
                            ContentValues values = new ContentValues();
                            // Resets the stored MAX_SPEED row to the 0 shown below.
                            values.put("F_VALUE", 0);
                            // Updates every row whose F_NAME is MAX_SPEED in the same table that
                            // GetData reads the value from.
                            db.update("TABLE_NAME", values,
                                    "F_NAME =?",
                                    new String[]{"MAX_SPEED"});
                            db.close();
                        } catch (Exception ex) {
                            // On a database failure the error is logged and a toast is shown, and
                            // the local value is still set to 0 below.
                            Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.toast_database_unavailable),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    // The screen is updated directly from the local field rather than by
                    // reloading.
                    max_speed = "0";
                    updateScreen();
                }
            });
            return layout;
        }

        /**
         * Looks views up through the activity, so it only works once the fragment layout is
         * attached. It writes three distance values with the distance unit and one speed with the
         * speed unit.
         */
        private void updateScreen() {
            TextView odometer_text = (TextView) getActivity().findViewById(R.id.info_activity_odometer);
            TextView odometer_today_text = (TextView) getActivity().
                    findViewById(R.id.info_activity_today_odometer);
            TextView odometer_best_text = (TextView) getActivity().
                    findViewById(R.id.info_activity_best_odometer);
            TextView best_date_text = (TextView) getActivity().findViewById(R.id.info_activity_best_date);
            TextView max_speed_text = (TextView) getActivity().findViewById(R.id.info_activity_max_speed);
            odometer_text.setText(odometer);
            odometer_today_text.setText(odometer_today);
            odometer_best_text.setText(odometer_best);
            // The date is shown in parentheses next to the best distance; with no day stored, none.
            best_date_text.setText(best_date == null ? "" : "(" + best_date + ")");
            max_speed_text.setText(max_speed);
            TextView m_one = (TextView) getActivity().findViewById(R.id.m_t_0);
            TextView m_two = (TextView) getActivity().findViewById(R.id.m_t_1);
            TextView m_three = (TextView) getActivity().findViewById(R.id.m_t_2);
            TextView m_four = (TextView) getActivity().findViewById(R.id.m_t_h_3);
            m_one.setText(measurement_text);
            m_two.setText(measurement_text);
            m_three.setText(measurement_text);
            m_four.setText(measurement_text_speed);
        }

        private class GetData extends AsyncTask<Integer, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                // get today's date
                final Calendar c = Calendar.getInstance();
                // The pattern has to match the date strings stored in F_DATE, or the today query
                // below finds no row.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                today_date = df.format(c.getTime());
                if (Workout_service.isRunning) {
                    Intent intent = new Intent(getActivity(), Workout_service.class);
                    // Flag 0 omits BIND_AUTO_CREATE, so the bind does not start the service;
                    // onServiceConnected fires only while it exists.
                    getActivity().bindService(intent, connection, 0);
                }
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                boolean result;
                SQLiteOpenHelper database_helper = new Database_helper(
                        getActivity());
                SQLiteDatabase db = database_helper.getReadableDatabase();
                try {
                    SharedPreferences sharedPrefs = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    BigDecimal number = new BigDecimal(sharedPrefs.getString(
                            "pref_miles/km", "1000"));
                    // When a bare column sits next to MAX, SQLite takes F_DATE from the row
                    // holding the maximum, so the best distance and its day come from one row.
                    // This query runs even while the service is running.
                    Cursor cursor = db.query("TABLE_NAME",
                            new String[]{"MAX(F_VALUE) AS value",
                                    "F_DATE"},
                            "F_NAME = ?",
                            new String[]{"DAILY_ODOMETER"}, null, null, null);
                    // An aggregate query returns one row even when nothing matches; best_date is
                    // then null, which updateScreen shows as empty text.
                    if (cursor.moveToFirst()) {
                        // Double.toString gives the short decimal form, so the BigDecimal does not
                        // carry the binary expansion of the double. For example, 12345.0 divided
                        // by 1000 at scale 2 with HALF_UP gives 12.35.
                        BigDecimal doubleValue = new BigDecimal(Double.
                                toString(cursor.getDouble(0)));
                        odometer_best = doubleValue.divide(number, 2, RoundingMode.HALF_UP).toString();
                        best_date = cursor.getString(1);
                    }
                    cursor.close();
                    // While the service runs, these three figures come from onServiceConnected
                    // instead of the database.
                    if (!Workout_service.isRunning) {
                        // This query filters only by today's date and takes the F_VALUE of the
                        // first matching row.
                        cursor = db.query("TABLE_NAME",
                                new String[]{"F_VALUE"},
                                "F_DATE =?",
                                new String[]{today_date}, null, null, null);
                        if (cursor.moveToFirst()) {
                            BigDecimal doubleValue = new BigDecimal(Double.
                                    toString(cursor.getDouble(0)));
                            odometer_today = doubleValue.divide(number, 2, RoundingMode.HALF_UP).toString();
                        }
                        cursor.close();
                        cursor = db.query("TABLE_NAME",
                                new String[]{"F_VALUE"},
                                "F_NAME = ?",
                                new String[]{"ODOMETER"}, null, null, null);
                        if (cursor.moveToFirst()) {
                            BigDecimal doubleValue = new BigDecimal(Double.
                                    toString(cursor.getDouble(0)));
                            odometer = doubleValue.divide(number, 2, RoundingMode.HALF_UP).toString();
                        }
                        cursor.close();
                        // get max speed
                        cursor = db.query("TABLE_NAME",
                                new String[]{"F_VALUE"},
                                "F_NAME = ?",
                                new String[]{"MAX_SPEED"}, null, null, null);
                        if (cursor.moveToFirst()) {
                            BigDecimal doubleValue = new BigDecimal(Double.
                                    toString(cursor.getDouble(0)));
                            // Speed is rounded to a whole number, so 27500.0 divided by 1000 gives
                            // 27.5, which HALF_UP turns into 28.
                            max_speed = doubleValue.divide(number, 0, RoundingMode.HALF_UP).toString();
                        }
                        cursor.close();
                    }
                    db.close();
                    // Any exception in the queries lands in the catch, and onPostExecute then
                    // shows the database toast.
                    result = true;
                } catch (Exception ex) {
                    result = false;
                    Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // While the service runs, the redraw is left to onServiceConnected, which
                    // supplies the live figures this task skipped.
                    if (!Workout_service.isRunning) {
                        updateScreen();
                    }
                } else {
                    Toast toast = Toast.makeText(getActivity(),
                            getString(R.string.toast_database_unavailable),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }

        /**
         * Runs on the main thread once the bind from onPreExecute connects. It casts the binder to
         * reach the service, copies its three figures and redraws. odometer_best and best_date
         * come from GetData, and are shown here only if it has already stored them.
         */
        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                Workout_service.workout_binder binder = (Workout_service.workout_binder) service;
                workout_service = binder.getWorkoutService();
                bound = true;
                odometer = workout_service.getOdometer();
                max_speed = workout_service.getMax_speed();
                odometer_today = workout_service.getOdometer_today();
                updateScreen();
            }

            // Nothing is cleared on disconnect; bound stays true until onStop unbinds.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        /**
         * True only from onServiceConnected until onStop; the reset button checks it before
         * calling the service.
         */
        private boolean bound; // used to check if binded service or not
        private Workout_service workout_service; // binded service
    }

    /**
     * Second fragment shows saved training results
     */
    public static class Training_results_fragment extends Fragment {

        /**
         * Bundle key for the picker index saved in onSaveInstanceState and read back in
         * onCreateView.
         */
        private String POSITION = "POSITION";
        private View layout;
        private NumberPicker datePicker;
        /**
         * Index that initialize selects after each load; it comes from saved state, from the
         * delete handler or from db_id.
         */
        private int picker_position; //used to save picker's position

        /**
         * Set by GetData when the table has no rows; it switches updateScreen from the result
         * fields to a centred message.
         */
        private boolean noResults;
        //used to save results
        private ArrayList<Integer> idS = new ArrayList<>();
        private ArrayList<String> dateS = new ArrayList<>();
        private ArrayList<Double> odometerS = new ArrayList<>();
        private ArrayList<Double> max_speedS = new ArrayList<>();
        private ArrayList<Double> avr_speedS = new ArrayList<>();
        private ArrayList<String> timeS = new ArrayList<>();
        private ArrayList<Integer> typeS = new ArrayList<>();
        //next results will be shown in lowest layout of information screen
        private long id;
        private String date;
        private Double distance = 0.0;
        private Double max_speed = 0.0;
        private Double avr_speed = 0.0;
        private String time;
        private int type;
        private Button delete_button;
        /**
         * Stored distances and speeds are divided by this; it is read from the same preference as
         * the label choice.
         */
        private BigDecimal number; // divide to this number to calculate km or miles
        private String measurement_text; // what measurement system we are using - km or miles
        private String measurement_text_speed; // kmh or mph?

        @Override
        public void onStart() {
            super.onStart();
            // what measurement do we use, default will be km
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // The preference is parsed twice: as an int to pick the labels, and as a BigDecimal
            // for the division.
            int multiplying_factor = Integer.valueOf(sharedPrefs.getString("pref_miles/km", "1000"));
            number = new BigDecimal(sharedPrefs.getString(
                    "pref_miles/km", "1000"));
            if (multiplying_factor == 1000) {
                measurement_text = getResources().getString(R.string.km);
                measurement_text_speed = getResources().getString(R.string.kmh);
            } else {
                measurement_text = getResources().getString(R.string.miles);
                measurement_text_speed = getResources().getString(R.string.mph);
            }
            // Redraws at every start with the current selection; before the first load this shows
            // the default zeros, and type 0 maps to "error".
            updateScreen();
        }

        public Training_results_fragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            layout = inflater.inflate(R.layout.fragment_training_results,
                    container, false);
            datePicker = (NumberPicker) layout.findViewById(R.id.training_picker);
            datePicker.setOnValueChangedListener(new NumberPicker.
                    OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal,
                                          int newVal) {
                    // The new picker value is an index into the parallel lists, so all seven
                    // fields are taken from the same row.
                    id = idS.get(newVal);
                    date = dateS.get(newVal);
                    distance = odometerS.get(newVal);
                    max_speed = max_speedS.get(newVal);
                    avr_speed = avr_speedS.get(newVal);
                    time = timeS.get(newVal);
                    type = typeS.get(newVal);
                    updateScreen();
                }
            });
            // Colours are applied through the reflection helpers at the bottom of the activity.
            setNumberPickerTextColor(datePicker, getResources().
                    getColor(R.color.black));
            setDividerColor(datePicker, getResources().
                    getColor(R.color.green));
            delete_button = (Button) layout.findViewById(R.id.button_delete_training);
            delete_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SQLiteOpenHelper database_helper = new Database_helper(
                            getActivity());
                    SQLiteDatabase db = database_helper.getWritableDatabase();
                    // The index is read before the lists are cleared, because the id to delete is
                    // looked up from it.
                    int position_to_delete = datePicker.getValue();
                    try {
                        // Deletes by row id. A failure is only logged, and the reload below still
                        // runs.
                        db.delete("TABLE_TRAINING_NAME",
                                "_id =?",
                                new String[]{String.valueOf(idS.get(position_to_delete))});
                    } catch (Exception ex) {
                        Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
                    }
                    db.close();
                    // The picker waits for the reload, as its lists are emptied until then.
                    datePicker.setEnabled(false);
                    // clear saved data and download new
                    idS.clear();
                    // GetData only appends, so all seven lists are emptied first; otherwise the
                    // reload would add rows after the old ones.
                    dateS.clear();
                    odometerS.clear();
                    max_speedS.clear();
                    avr_speedS.clear();
                    timeS.clear();
                    typeS.clear();
                    // Keeps the same index for the reload. For example, deleting index 1 of 3
                    // shows the row that followed it, now at index 1.
                    picker_position = position_to_delete;
                    new GetData().execute();
                }
            });
            // The restored index is applied to the picker before any data exists; initialize
            // reapplies picker_position once the lists are loaded.
            if (savedInstanceState != null) {
                picker_position = savedInstanceState.getInt(POSITION);
                datePicker.setValue(picker_position);
            }
            // First load; each later load is started by the delete handler.
            new GetData().execute();
            return layout;
        }

        /**
         * Runs on the main thread after every successful load, and sets the picker range, labels
         * and selection from the freshly filled lists.
         */
        private void initialize() {
            if (!noResults) {
                // formatting array to use in datePicker
                String[] array = dateS.toArray(new String[dateS.size()]);
                // The value is moved to 0 before the range and labels are replaced; the chosen
                // index is applied at the end.
                datePicker.setValue(0);
                datePicker.setMinValue(0);
                // The maximum is size minus 1, so the labels array has exactly one entry per
                // index; for example, 3 dates give the range 0 to 2.
                datePicker.setMaxValue(dateS.size() - 1);
                datePicker.setDisplayedValues(array);
                datePicker.setWrapSelectorWheel(false);
                // Re-enables the picker that the delete handler disabled; with no results the
                // picker stays disabled.
                datePicker.setEnabled(true);
                // in case data has been opened from notification
                if (db_id != 0) {
                    // idS holds Integer values and db_id is an int, so the autoboxed lookup
                    // compares like with like. A training no longer in the list, e.g. deleted,
                    // leaves the position as it is.
                    if (idS.contains(db_id)) picker_position = idS.indexOf(db_id);
                    // Cleared after one use, so a later reload, such as after a delete, keeps the
                    // user's position instead of jumping back.
                    db_id = 0;
                }
                // in case the last element has been deleted
                if (picker_position > dateS.size() - 1) {
                    // Handles deletion of the last entry. For example, with 3 results and index 2
                    // deleted, 2 remain, 2 is greater than 1, and the position becomes 1. It steps
                    // back by one only.
                    picker_position--;
                }
                // set next results from datePicker
                id = idS.get(picker_position);
                date = dateS.get(picker_position);
                distance = odometerS.get(picker_position);
                max_speed = max_speedS.get(picker_position);
                avr_speed = avr_speedS.get(picker_position);
                time = timeS.get(picker_position);
                type = typeS.get(picker_position);
                // The picker is moved to the chosen index after its labels and range are set, so
                // the value fits inside the new range.
                datePicker.setValue(picker_position);
            }
            // Called with or without results; with none, updateScreen replaces the layout with the
            // message.
            updateScreen();
        }

        private void updateScreen() {
            //updating new results on the screen
            if (!noResults) {
                TextView TextType = (TextView) getActivity().findViewById(R.id.results_fragment_type);
                TextView TextDistance = (TextView) getActivity().
                        findViewById(R.id.results_fragment_distance);
                TextView TextMaxSpeed = (TextView) getActivity().
                        findViewById(R.id.results_fragment_max_speed);
                TextView TextAvrSpeed = (TextView) getActivity().
                        findViewById(R.id.results_fragment_avr_speed);
                TextView TextTime = (TextView) getActivity().findViewById(R.id.results_fragment_time);
                TextView TextId = (TextView) getActivity().findViewById(R.id.results_fragment_id);
                String s_type;
                // type from database to text
                switch (type) {
                    // Type codes 1, 2 and 3 map to the names of the workout tabs; any other value
                    // is shown as "error".
                    case 1:
                        s_type = getString(R.string.workout_tab_distance);
                        break;
                    case 2:
                        s_type = getString(R.string.workout_tab_duration);
                        break;
                    case 3:
                        s_type = getString(R.string.workout_tab_basic);
                        break;
                    default:
                        s_type = "error";
                        break;
                }
                    /* values from the database are divided by the chosen
                    * factor to get km or miles
                    */
                TextType.setText(s_type);
                // Results are truncated with DOWN, unlike the HALF_UP on the general tab: 12345.0
                // divided by 1000 shows 12.34 here but 12.35 there.
                TextDistance.setText(new BigDecimal(Double.toString(distance)).
                        divide(number, 2, RoundingMode.DOWN).toString());
                // Speeds are truncated to whole numbers, so 27900.0 divided by 1000 shows 27.
                TextMaxSpeed.setText(new BigDecimal(Double.toString(max_speed)).
                        divide(number, 0, RoundingMode.DOWN).toString());
                TextAvrSpeed.setText(new BigDecimal(Double.toString(avr_speed)).
                        divide(number, 0, RoundingMode.DOWN).toString());
                TextTime.setText(time);
                // Shows the database row id of the selected training.
                TextId.setText(String.valueOf(id));

                TextView m_zero_zero = (TextView) getActivity().findViewById(R.id.m_t_00);
                TextView m_zero_one = (TextView) getActivity().findViewById(R.id.m_t_01);
                TextView m_zero_two = (TextView) getActivity().findViewById(R.id.m_t_02);
                m_zero_zero.setText(measurement_text);
                m_zero_one.setText(measurement_text_speed);
                m_zero_two.setText(measurement_text_speed);
            } else {
                // With no results, every child of the results layout is removed and replaced by
                // one centred TextView that fills it.
                ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.training_results);
                // reset to default
                layout.removeAllViews();
                TextView t = new TextView(getActivity());
                t.setText(getString(R.string.training_no_results));
                t.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                t.setGravity(Gravity.CENTER);
                layout.addView(t);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            // Only the picker index is saved; onCreateView reads it back into picker_position.
            bundle.putInt(POSITION, datePicker.getValue());
        }

        private class GetData extends AsyncTask<Integer, Void, Boolean> {

            @Override
            protected Boolean doInBackground(Integer... params) {
                boolean result;
                SQLiteOpenHelper database_helper = new Database_helper(
                        getActivity());
                SQLiteDatabase db = database_helper.getReadableDatabase();
                try {
                    Cursor cursor = db.query("TABLE_TRAINING_NAME",
                            new String[]{"_id",
                                    "TABLE_TRAINING_DATE",
                                    "TABLE_TRAINING_ODOMETER",
                                    "TABLE_TRAINING_MAX_SPEED",
                                    "TABLE_TRAINING_AVR_SPEED",
                                    "TABLE_TRAINING_TIME",
                                    "TABLE_TRAINING_TYPE"},
                            null, null, null, null, null);
                    // The first row is read before the loop, and moveToNext then reads each
                    // remaining row, so each row is added once.
                    if (cursor.moveToFirst()) {
                        idS.add((int) cursor.getLong(0));
                        dateS.add(cursor.getString(1));
                        odometerS.add(cursor.getDouble(2));
                        max_speedS.add(cursor.getDouble(3));
                        avr_speedS.add(cursor.getDouble(4));
                        timeS.add(cursor.getString(5));
                        typeS.add(cursor.getInt(6));
                        while (cursor.moveToNext()) {
                            idS.add((int) cursor.getLong(0));
                            dateS.add(cursor.getString(1));
                            odometerS.add(cursor.getDouble(2));
                            max_speedS.add(cursor.getDouble(3));
                            avr_speedS.add(cursor.getDouble(4));
                            timeS.add(cursor.getString(5));
                            typeS.add(cursor.getInt(6));
                        }
                        // noResults is set only after a successful query, and initialize relies on
                        // it to choose between the results and the message.
                        noResults = false;
                    } else {
                        noResults = true;
                    }
                    cursor.close();
                    db.close();
                    result = true;
                } catch (Exception ex) {
                    result = false;
                    Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // initialize is called only on success, so a failed load leaves the picker and
                    // fields as they were and only shows the toast.
                    initialize();
                } else {
                    Toast toast = Toast.makeText(getActivity(),
                            getString(R.string.toast_database_unavailable),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment for the requested page: 0 is the general tab and 1 is the
         * trainings tab. FragmentPagerAdapter calls this only when that page's fragment is not
         * already held by the FragmentManager.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new Info_fragment();
                    break;
                case 1:
                    fragment = new Training_results_fragment();
                    break;
                default:
                    // Any other position gets an empty Fragment; getCount limits the pager to
                    // positions 0 and 1.
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    /**
     * Scans NumberPicker's own declared fields for mSelectionDivider and replaces it with a
     * ColorDrawable of the given colour. If no field has that name nothing changes, and a failed
     * set is only logged.
     */
    private static void setDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (Exception ex) {
                    Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
                }
            }
        }
    }

    /**
     * For each EditText child of the picker, sets the colour of the private mSelectorWheelPaint
     * and the EditText's own text colour, then invalidates so the wheel redraws. getDeclaredField
     * searches only the picker's runtime class. If the lookup throws, the EditText colour is
     * skipped as well and the error is logged.
     */
    private static void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                } catch (Exception ex) {
                    Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
                }
            }
        }
    }
}
