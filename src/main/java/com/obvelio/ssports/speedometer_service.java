/*
 * Tracks GPS speed and distance in a bound service and reports them to the app through local
 * broadcasts. onCreate stamps today's date and loads the total odometer, today's odometer and top
 * speed from an SQLite table on a background task. A bound client then calls setDataListener,
 * which builds a LocationListener and registers it for GPS fixes. Each fix updates the distance
 * totals and a three-slot speed buffer, and sendMessage broadcasts the rounded values.
 * accuracyGood holds counting back behind a 5 s wait after a poor fix, and onUnbind writes the
 * totals back and stops updates.
 */
package com.obvelio.ssports;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class speedometer_service extends Service {

    /**
     * Action of the local broadcast that sendMessage sends; the other constants are its extra
     * keys, and ODOMETER also names the total-odometer row in the database.
     */
    public static final String MESSAGE = "MESSAGE_SPEED_SERVICE";
    public static final String SPEED = "SPEED";
    public static final String ACCURACY = "ACCURACY";
    public static final String ODOMETER = "ODOMETER";
    public static final String ODOMETER_TODAY = "ODOMETER_TODAY";

    private Location last_location = null;
    /**
     * Both distances are in metres, summed from Location.distanceTo; sendMessage divides them by
     * the unit preference only for display.
     */
    private double odometer_today = 0;
    private double odometer = 0;
    /**
     * Accuracy of the last fix in whole metres; 21 marks a good fix still inside the 5 s wait, and
     * 0 is sent when GPS is turned off.
     */
    private int accuracy = 0;
    private long last_time = 0; //time in ms from 1970 used to calculate speed
    /**
     * Ring of the last array_size speeds in metres per hour; the broadcast speed is their sum
     * divided by array_size, so empty slots count as zero.
     */
    private double[] speed;
    /**
     * Next slot of speed to write, cycling 0, 1, 2, 0.
     */
    private int speed_array_counter = 0;
    private static final int array_size = 3;
    /**
     * Highest speed seen in metres per hour, restored and saved together with the odometers.
     */
    private double max_speed = 0;
    /**
     * Today's date as dd/MM/yyyy, used as the F_DATE key of the daily odometer row.
     */
    private String date = null;
    /**
     * True once good fixes may add distance and speed; set by setDataListener and the 5 s
     * runnable, cleared by a poor fix or by GPS turning off.
     */
    private boolean accuracyGood = false;
    /**
     * Runs the 5 s wait before a good fix counts, on the main thread where the fixes arrive.
     */
    private final Handler handler = new Handler();

    private LocationListener listener;
    private LocationManager manager;

    /**
     * Kept so onProviderEnabled can dismiss the GPS-off dialog.
     */
    private AlertDialog gpsOffDialog;
    /**
     * Fragment whose activity hosts every dialog; while it is null no dialog is shown.
     */
    private Fragment myFragment;

    public speedometer_service() {
        speed = new double[array_size];
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new speedometer_binder();
    }

    @Override
    public void onCreate () {
        super.onCreate();

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        date = dateFormat.format(c.getTime());

        // Loads the stored totals off the main thread; until the task finishes the fields keep
        // their zero defaults.
        new RestoreData().execute();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Writes the totals back on a background task, then stops GPS updates so no later fix
        // changes them.
        new SaveData().execute();

        if (manager != null) {
            try {
                manager.removeUpdates(listener);
                manager = null;
            } catch (SecurityException ex) {
                Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
            }
        }

        return super.onUnbind(intent);
    }

    /**
     * Hands bound clients the service instance itself, so they call setDataListener and
     * getAccuracyStatus on it directly.
     */
    public class speedometer_binder extends Binder {
        public speedometer_service getSpeedometer()
        {
            return speedometer_service.this;
        }
    }

    private class RestoreData extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result = false;
            // Reads three values from TABLE_NAME; result stays false if any step throws, and
            // onPostExecute then shows the database toast instead of broadcasting.
            SQLiteOpenHelper helper = new Database_helper(getApplication());
            SQLiteDatabase db = helper.getWritableDatabase();

            try {
                //check is record exist
                Cursor cursor = db.query("TABLE_NAME",
                        new String[] {"F_VALUE"},
                        "F_NAME = ?",
                        new String[] { ODOMETER },
                        null, null, null);

                if (cursor.moveToFirst()) {
                    odometer = cursor.getDouble(0);
                }
                cursor.close();

                // Today's row is found by date alone; when there is none, a DAILY_ODOMETER row
                // with value 0 is inserted so that SaveData's update by date has a row to change.
                cursor = db.query("TABLE_NAME",
                        new String[] {"F_VALUE"},
                        "F_DATE =?",
                        new String[] { date },
                        null, null, null);

                if (cursor.moveToFirst()) {
                    odometer_today = cursor.getDouble(0);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("F_NAME", "DAILY_ODOMETER");
                    values.put("F_VALUE", 0);
                    values.put("F_DATE", date);
                    db.insert("TABLE_NAME", null, values);

                    odometer_today = 0;
                }
                cursor.close();

                cursor = db.query("TABLE_NAME",
                        new String[] {"F_VALUE"},
                        "F_NAME = ?",
                        new String[] { "MAX_SPEED" },
                        null, null, null);

                if (cursor.moveToFirst()) {
                    max_speed = cursor.getDouble(0);
                }
                cursor.close();
                db.close();

                result = true;
            } catch (Exception ex) {
                Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Broadcasts the restored totals at once so the display shows them before the
                // first fix; the speed average is usually still all zeros here.
                double temp_speed = 0;
                if (speed != null) {
                    for (int i = 0; i < array_size; ++i)
                        temp_speed += speed[i];
                }
                sendMessage(odometer, odometer_today, temp_speed/array_size, accuracy);
            } else {
                Toast toast = Toast.makeText(getApplication(), getString(R.string.toast_database_unavailable), Toast.LENGTH_SHORT);
                toast.show();
            }

        }
    }

    private class SaveData extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result;
            SQLiteOpenHelper helper = new Database_helper(getApplication());
            SQLiteDatabase db = helper.getWritableDatabase();

            try {
                ContentValues values = new ContentValues();
                values.put("F_VALUE", odometer);
                ContentValues values2 = new ContentValues();
                values2.put("F_VALUE", odometer_today);
                ContentValues values3 = new ContentValues();
                values3.put("F_VALUE", max_speed);

                // update changes only rows that match its clause; each value goes to the row found
                // by name or, for today's total, by date.
                db.update("TABLE_NAME", values, "F_NAME =?", new String[]{ ODOMETER });
                db.update("TABLE_NAME", values2, "F_DATE =?", new String[]{ date });
                db.update("TABLE_NAME", values3, "F_NAME =?", new String[]{ "MAX_SPEED" });

                db.close();
                result = true;
            } catch (Exception ex) {
                Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast toast = Toast.makeText(getApplication(), getString(R.string.toast_database_unavailable), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    private void sendMessage(Double odometer, Double odometer_today, Double speed, Integer accuracy) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // The unit preference is the divisor from metres, so the default 1000 gives kilometres; it
        // must parse as a non-zero decimal, since BigDecimal throws on a bad string and on
        // division by zero.
        BigDecimal number = new BigDecimal(sharedPrefs.getString("pref_miles/km", "1000"));

        Intent intent = new Intent(MESSAGE);
        // Example: 12345.6 m divided by 1000 is 12.3456, which rounds half up to 2 places as
        // "12.35".
        intent.putExtra(ODOMETER, (new BigDecimal(Double.toString(odometer))).
                divide(number, 2, BigDecimal.ROUND_HALF_UP).
                toString());
        intent.putExtra(ODOMETER_TODAY, (new BigDecimal(Double.toString(odometer_today))).
                divide(number, 2, BigDecimal.ROUND_HALF_UP).
                toString());
        // Speed arrives in metres per hour; below 2500 it is shown as 0, otherwise rounded to
        // whole units, so 2500 / 1000 = 2.5 shows as "3".
        if (speed >= 2500) {
            intent.putExtra(SPEED, (new BigDecimal(Double.toString(speed))).
                    divide(number, 0, BigDecimal.ROUND_HALF_UP).
                    toString());
        } else {
            intent.putExtra(SPEED, "0"); //speed less 2500 m per hour
        }

        intent.putExtra(ACCURACY, accuracy);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setLocationListener() {
        listener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // On the very first fix the previous location is the fix itself, so its distance
                // is 0.
                if (last_location == null) last_location = location; //for first run
                // Fixes with accuracy within 20 m count as good.
                accuracy = (int) location.getAccuracy();
                if (accuracy <= 20) {
                    if (accuracyGood) {
                        Float dis = location.distanceTo(last_location);
                        // Uses last_time from the previous fix, which is only overwritten further
                        // down, so the sample covers the span between the two fixes.
                        speed[speed_array_counter] = calculate_speed(dis);

                        ++speed_array_counter;
                        if (speed_array_counter > (array_size - 1))
                            speed_array_counter = 0;

                        // Distance is added only while accuracyGood is true, in the same branch
                        // that records the speed sample.
                        odometer += dis;
                        odometer_today += dis;

                    } else {
                        // After a poor fix, or when started with accuracyGood false, the first
                        // good fix reports accuracy 21 so listeners still see it as not good.
                        // Distance starts counting only once accuracyGood turns true 5 s later.
                        // A poor fix or GPS off before then cancels the wait.
                        accuracy = 21;
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                accuracyGood = true;
                            }}, 5000);
                    }
                } else {
                    // A poor fix stops counting, cancels any pending 5 s wait and clears the speed
                    // buffer so the shown speed drops to 0.
                    accuracyGood = false;
                    handler.removeCallbacksAndMessages(null);
                    if (speed != null)
                        for (int i = 0; i < array_size; ++i)
                            speed[i] = 0;
                }

                // Time and position move forward on every fix, good or poor, so the next distance
                // and time span start from this fix.
                last_time = System.currentTimeMillis();
                last_location = location;

                double temp_speed = 0;
                if (speed != null) {
                    for (int i = 0; i < array_size; ++i)
                        temp_speed += speed[i];
                }

                sendMessage(odometer, odometer_today, temp_speed/array_size, accuracy);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                //do nothing
            }

            @Override
            public void onProviderEnabled(String provider) {

                if (gpsOffDialog != null) {
                    gpsOffDialog.cancel();
                    gpsOffDialog = null;
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Reports zero speed and accuracy and, like a poor fix, stops counting until a
                // good fix and the 5 s wait have passed.
                sendMessage(odometer, odometer_today, 0.0, 0);
                accuracyGood = false;
                handler.removeCallbacksAndMessages(null);

                // The dialog is stored in gpsOffDialog so onProviderEnabled can close it when GPS
                // returns.
                if (myFragment != null)
                    gpsOffDialog = new AlertDialog.Builder(myFragment.getActivity())
                            .setCancelable(true)
                            .setTitle(getApplication().getString(R.string.dialog_gps_off_title))
                            .setMessage(getApplication().getString(R.string.dialog_gps_off_description))
                            .setPositiveButton(getApplication().getString(R.string.dialog_gps_off_positive),
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .show();
            }
        };

        // The listener must exist before getPermission registers it with the LocationManager.
        getPermission();
    }

    private void getPermission() {
        // From Android 6.0 the fine location permission is checked at run time; below that only a
        // SecurityException from registration is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
            try {
                manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Asks for GPS updates with a 10 ms minimum interval and a 0 m minimum distance,
                // so every fix the provider gives reaches the listener.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, listener);
            } catch (SecurityException ex) {
                if (myFragment != null) {
                    new AlertDialog.Builder(myFragment.getActivity())
                    .setCancelable(true)
                    .setTitle(getApplication().getString(R.string.dialog_gps_error_title))
                    .setMessage(getApplication().getString(R.string.dialog_gps_error_description))
                    .setPositiveButton(getApplication().getString(R.string.dialog_gps_error_positive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .show();
                }
            }
            } else {
                if (myFragment != null)
                    new AlertDialog.Builder(myFragment.getActivity())
                        .setCancelable(true)
                        .setTitle(getApplication().getString(R.string.dialog_gps_error_title))
                        .setMessage(getApplication().getString(R.string.dialog_gps_error_description))
                        .setPositiveButton(getApplication().getString(R.string.dialog_gps_error_positive),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button only re-runs the check, so updates start once
                                        // the permission has been granted.
                                        getPermission();
                                    }
                                })
                        .show();
            }
        } else {
            try {
                manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, listener);
            } catch (SecurityException ex) {
                if (myFragment != null)
                new AlertDialog.Builder(myFragment.getActivity())
                        .setCancelable(true)
                        .setTitle(getApplication().getString(R.string.dialog_gps_error_title))
                        .setMessage(getApplication().getString(R.string.dialog_gps_error_description))
                        .setPositiveButton(getApplication().getString(R.string.dialog_gps_error_positive),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show();
            }
        }

    }

    /**
     * Returns speed in metres per hour: metres per millisecond, kept to 8 decimal places, times
     * 3600000. Example: 10 m in 1000 ms gives 0.01 × 3600000 = 36000 m/h. Returns 0 while
     * last_time is still 0, before any fix, and raises max_speed whenever the result beats it.
     */
    private double calculate_speed(Float dis) {
        double result = 0;

        if (last_time != 0) {
            BigDecimal temp = (new BigDecimal(Double.toString(dis))).
                    divide(new BigDecimal(Long.toString(System.currentTimeMillis() - last_time)),
                            8, BigDecimal.ROUND_HALF_UP).
                    multiply(new BigDecimal("3600000"));

            result = temp.doubleValue();

            if ((result > max_speed) && accuracy <= 20)
                max_speed = result;
        }

        return result;
    }

    /**
     * Starts tracking for a bound client: sets the initial accuracyGood, where true lets the first
     * good fix count without the 5 s wait, stores the fragment for dialogs, then builds and
     * registers the listener.
     */
    public void setDataListener(Fragment myFragment, boolean accuracyStatus) {
        accuracyGood = accuracyStatus;
        this.myFragment = myFragment;
        setLocationListener();
    }

    /**
     * Lets a client keep the current state of accuracyGood and pass it back to setDataListener
     * later.
     */
    public boolean getAccuracyStatus() {
        return accuracyGood;
    }
}
