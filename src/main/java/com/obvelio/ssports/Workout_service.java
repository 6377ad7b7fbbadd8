/*
 * Tracks a workout from GPS fixes inside an Android service that is both started and bound.
 * onCreate loads the stored totals and registers a GPS listener. Each fix is checked for accuracy
 * and must pass a 5 s settling wait before it counts. Counted fixes add metres to the lifetime,
 * daily and training odometers and feed a three-sample speed average, which is broadcast locally
 * to the UI. A distance or time goal, read from the start intent, ends the training through
 * training_finished, which inserts a training row, posts a completion notification and stops the
 * service. onDestroy then saves the totals.
 */
package com.obvelio.ssports;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Chronometer;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Clients bind through workout_binder to call the public methods directly. The start intent must
 * carry the DATA bundle that sets the training type and goal.
 */
public class Workout_service extends Service {
    /**
     * Action of the local broadcast that sendMessage sends. The extra keys below it are the
     * strings the receiver reads.
     */
    public static final String MESSAGE = "MESSAGE_WORKOUT_SERVICE";
    public static final String LEFT_TEXT = "LEFT_TEXT";
    public static final String PERCENTAGE_LEFT = "PERCENTAGE_LEFT";
    public static final String SPEED = "SPEED";
    public static final String ACCURACY = "ACCURACY";
    public static final String ODOMETER_TRAINING = "ODOMETER_TRAINING";
    /**
     * Key of the bundle in the start intent. It holds TRAINING_TYPE, TRAINING_TIME as an int
     * number of minutes, and TRAINING_DISTANCE as a double in display units.
     */
    public static final String DATA = "DATA";
    /**
     * The ongoing notification, posted while no fragment is connected.
     * NOTIFICATION_ID_TRAINING_COMPLETED is the separate one-off notification posted when a goal
     * is reached.
     */
    public static final int NOTIFICATION_ID = 1001;
    public static final int NOTIFICATION_ID_TRAINING_COMPLETED = 1002;
    public static final String TRAINING_TYPE = "TRAINING_TYPE";
    public static final String TRAINING_TIME = "TRAINING_TIME";
    public static final String TRAINING_DISTANCE = "TRAINING_DISTANCE";
    /**
     * Set true on every onStartCommand and false in onDestroy, so other code can see whether a
     * workout service exists.
     */
    public static boolean isRunning = false;

    private workout_binder binder = new workout_binder();
    /**
     * While true, fixes still raise the lifetime and daily odometers but not training_odometer.
     */
    private boolean isPaused = false;
    /**
     * Lifetime distance in metres. It is restored and saved by RestoreData and SaveData, and shown
     * through getOdometer.
     */
    private double odometer = 0;
    private double odometer_today = 0;
    /**
     * All-time top speed in metres per hour, the unit calculate_speed produces.
     */
    private double max_speed = 0;
    /**
     * Set while a fragment is connected. Its activity is the window for the GPS dialogs, and they
     * are skipped when it is null.
     */
    private Fragment myFragment;
    private AlertDialog gpsOffDialog;
    /**
     * Accuracy of the latest fix in metres, truncated to int. It is compared with accuracy_min and
     * broadcast as is.
     */
    private int accuracy = 0;
    private static final int array_size = 3;
    /**
     * Ring buffer of the last three speed samples. Its average is what gets broadcast.
     */
    private double[] speed = new double[array_size];
    private int speed_array_counter = 0;
    private double training_max_speed = 0;
    private double training_odometer = 0;
    private MyChronometer mChronometer;
    /**
     * Wall-clock time of the previous fix in ms. 0 means no fix yet, and calculate_speed then
     * returns 0.
     */
    private long last_location_time = 0;
    private Location last_location = null;

    private LocationListener listener;
    private LocationManager manager;
    /**
     * 0 is a free run, 1 a distance goal and 2 a time goal. A null start intent leaves it at 0.
     */
    private int training_type;
    /**
     * Time goal in seconds, and training_distance_goal is the distance goal in metres. Only the
     * matching training type sets either one.
     */
    private long training_time_goal;
    private double training_distance_goal;
    private int accuracy_min = 20; // meters
    private CountDownTimer mTimer;
    /**
     * Today's date as dd/MM/yyyy. It is the key of the daily distance row read and written by
     * RestoreData and SaveData.
     */
    private String date;
    /**
     * 0 until SaveTraining finishes. It then holds the inserted row id, or -1 when the save
     * failed. It is volatile so the waiting loop in training_finished sees the write from the
     * background thread.
     */
    private volatile long db_id;
    /**
     * Makes the training row get inserted once, whether training_finished or onDestroy comes
     * first.
     */
    private boolean dataSaved;
    /**
     * True only after good fixes have lasted 5 s. Until then good fixes count no distance.
     */
    private boolean accuracyGood = false;
    /**
     * Runs the 5 s wait before a good fix counts, on the main thread where the fixes arrive.
     */
    private final Handler handler = new Handler();


    /**
     * Converts metre values to display units by dividing by the "pref_miles/km" preference,
     * default 1000. It then broadcasts speed, accuracy, training distance and, for distance goals,
     * the remaining distance and percent done.
     */
    private void sendMessage(Double speed, Integer accuracy , Double training_odometer){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        BigDecimal number = new BigDecimal(sharedPrefs.getString("pref_miles/km","1000"));
        Intent intent = new Intent(MESSAGE);
        // Example with goal 5000 m and 3210.5 m done: 1789.5 / 1000 rounds up to "1.79" left, and
        // floor(3210.5 / 5000 * 100) gives "64" percent.
        if (training_type==1){
            intent.putExtra(LEFT_TEXT,new BigDecimal(Double.toString(training_distance_goal-training_odometer)).
                    divide(number, 2, RoundingMode.UP).toString());
            intent.putExtra(PERCENTAGE_LEFT,String.valueOf((int)Math.floor(training_odometer/training_distance_goal*100)));
        }
        // Averages under 2500 m/h are shown as "0". Above that, the value is divided and rounded
        // down to a whole number, so 18000 becomes "18" with the default divisor.
        if (speed<2500) {
            intent.putExtra(SPEED, "0");
        } else {
            intent.putExtra(SPEED, new BigDecimal(Double.toString(speed)).
                    divide(number, 0, RoundingMode.DOWN).toString());
        }
        intent.putExtra(ACCURACY, accuracy);
        intent.putExtra(ODOMETER_TRAINING,new BigDecimal(Double.toString(training_odometer)).
                divide(number, 2, RoundingMode.DOWN).toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Turns the metres since the previous fix into metres per hour from the wall-clock gap since
     * that fix. It also raises the training and all-time maxima, but only from accurate fixes.
     */
    private double calculate_speed(Float dis){
        double speed = 0;
        if (last_location_time!=0) {
            // Example: 10 m over 2000 ms gives 0.005 m/ms (8 decimals), and times 3,600,000 that
            // is 18000 m/h.
            BigDecimal bd = (new BigDecimal(Double.toString(dis)).
                    divide(new BigDecimal(Long.toString(System.currentTimeMillis() - last_location_time)), 8, BigDecimal.ROUND_HALF_UP)).
                    multiply(new BigDecimal("3600000"));
            speed = bd.doubleValue();
            if (speed > training_max_speed && accuracy<=accuracy_min) {
                training_max_speed = speed;
                if (training_max_speed > max_speed) {
                    max_speed = training_max_speed;
                }
            }
        }
        return speed;
    }

    /**
     * Called by the countdown timer, by the listener when the distance goal is reached, or by a
     * client. The dataSaved guard runs the body once, and later calls just return the stored
     * db_id.
     */
    public long training_finished(){
        if (!dataSaved) {
            // Pausing first stops new fixes from raising training_odometer while the save task
            // reads it.
            isPaused = true;
            // execute runs onPreExecute at once on this thread, so the elapsed time is captured
            // before the chronometer is stopped below.
            new SaveTraining().execute();
            dataSaved = true;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
            // Prepare intent which is triggered if the notification is selected
            Intent backIntent = new Intent(getApplication(), Main_Activity.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = new Bundle();
            Intent resultIntent = new Intent(getApplication(), Info_activity.class);
            // Wait until the training has been inserted into the database, or the save failed (-1)
            while (db_id == 0) {
            }
            bundle.putLong("INFO_DATA", db_id);
            resultIntent.putExtra("INFO_DATA", bundle);
            // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_UPDATE_CURRENT replaces
            // the extras of an earlier one with the same request code 1.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivities(getApplication(), 1, new Intent[]{backIntent, resultIntent},
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.speedometer);
            String alarms = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
                    getString("pref_ringtone", "default ringtone");
            Uri uri = Uri.parse(alarms);
            Notification notification = new Notification.Builder(getApplication())
                    .setSmallIcon(R.mipmap.speedometer)
                    .setLargeIcon(bm)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_training_completed))
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setSound(uri)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setLights(Color.GREEN,1000,500)
                    .getNotification();
            notificationManager.notify(NOTIFICATION_ID_TRAINING_COMPLETED, notification);
            mChronometer.stop();
            // stopSelf leads to onDestroy. There dataSaved keeps the training from being saved
            // twice, and SaveData stores the totals.
            stopSelf();
        }
        // The inserted row id, or -1 when the save failed.
        return db_id;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, which hands out this service instance.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        // Each start command creates and starts a fresh chronometer, replacing any earlier one.
        mChronometer = new MyChronometer(getApplication());
        mChronometer.start();
        // With a null intent no goal is set and training_type keeps its value, 0 for a fresh
        // service.
        if (intent!=null){
            Bundle bundle=intent.getBundleExtra(DATA);
            // Precondition: a non-null start intent must include the DATA bundle, because it is
            // read without a null check.
            training_type = bundle.getInt(TRAINING_TYPE);
            switch (training_type){
                //free_run
                case 0:
                    break;
                //distance
                case 1:
                    // The preference is parsed as an int here, while the other methods read it as
                    // a BigDecimal, so the goal only works with a whole-number value.
                    int number = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplication()).
                            getString("pref_miles/km", "1000"));
                    // Example: a goal of 5 with the default 1000 gives 5000 m.
                    training_distance_goal = number * bundle.getDouble(TRAINING_DISTANCE);
                    break;
                //time
                case 2:
                    //[training_time=minutes][1000=milliseconds in second][60=seconds in minute]
                    //                          [remove milliseconds][has to be updated every second]
                    training_time_goal=bundle.getInt(TRAINING_TIME)*60;
                    // The timer length is the goal in ms minus the whole seconds already on the
                    // chronometer. For 30 minutes on a fresh chronometer that is 1,800,000 ms.
                    // onTick does nothing, and only onFinish ends the training.
                    mTimer = new CountDownTimer((training_time_goal*1000) - (mChronometer.getTime()-(mChronometer.getTime()%1000)),1000) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            training_finished();
                        }
                    }.start();
            }
        }
        // The restart behaviour is whatever the base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The date is fixed when the service is created, so a workout running past midnight keeps
        // adding to the day it started on.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        date = dateFormat.format(c.getTime());
        // The stored totals load on a background thread, while the GPS listener is registered at
        // once.
        new RestoreData().execute();
        setLocationListener();
    }

    /**
     * The listener filters fixes by accuracy, adds distance and speed samples, and broadcasts
     * after every fix. The provider callbacks manage the GPS-off dialog.
     */
    private void setLocationListener(){
        listener= new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // On the very first fix, distanceTo compares the fix with itself, so no distance
                // is added.
                if (last_location == null){
                    last_location = location;
                }
                accuracy = (int) location.getAccuracy();
                if (accuracy <=accuracy_min){
                    if (accuracyGood) {
                        // Distance is measured from the previous fix, whatever its accuracy,
                        // because last_location is updated on every fix below.
                        Float mDistance = location.distanceTo(last_location);
                        speed[speed_array_counter]=calculate_speed(mDistance);
                        speed_array_counter++;
                        // The index runs 0, 1, 2 and back to 0, so each sample replaces the oldest
                        // one.
                        if (speed_array_counter>array_size-1){
                            speed_array_counter = 0;
                        }
                        // The lifetime and daily totals grow even while paused.
                        odometer = odometer + mDistance;
                        odometer_today = odometer_today + mDistance;
                        if (!isPaused) {
                            training_odometer = training_odometer + mDistance;
                            // Reaching the distance goal ends the training right here. The
                            // dataSaved guard makes later fixes harmless.
                            if (training_type==1 && training_odometer>=training_distance_goal){
                                training_finished();
                            }
                        }
                    } else {
                        // On the first good fix after poor ones, no distance is counted and
                        // accuracy is reported as just above the limit. The display keeps showing
                        // a poor signal until counting starts 5 seconds later, unless a poor fix
                        // or GPS off cancels the wait.
                        accuracy = accuracy_min + 1;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                accuracyGood = true;
                            }
                        },5000);
                    }
                } else {
                    // A poor fix cancels any pending 5 s wait and clears the speed samples, so
                    // speed restarts from zero once fixes are good again.
                    accuracyGood = false;
                    // Passing null removes every pending callback on this handler, which only
                    // carries the settling runnables.
                    handler.removeCallbacksAndMessages(null);
                    if (speed!=null){
                        for (int i=0;i<array_size;i++) {
                            speed[i]=0;
                        }
                    }
                }
                // Time and location are stored for every fix, so the next speed and distance are
                // measured from here.
                last_location_time = System.currentTimeMillis();
                last_location = location;
                double sp = 0;
                // The sum is always divided by three, so slots still zero after a reset pull the
                // value down. One 18000 m/h sample alone averages 6000.
                if (speed!=null){
                    for (int i=0;i<array_size;i++) {
                        sp=sp+speed[i];
                    }
                }
                sendMessage(sp/array_size,accuracy,training_odometer);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                // Closes the GPS-off dialog once GPS comes back, if one was shown.
                if (gpsOffDialog!=null){
                    gpsOffDialog.cancel();
                    gpsOffDialog = null;
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Tells the UI the speed and accuracy are zero. It also drops the settling state,
                // so the 5 s wait runs again after GPS returns.
                sendMessage(0.0,0,training_odometer);
                accuracyGood = false;
                handler.removeCallbacksAndMessages(null);
                // The dialog is only shown when a fragment is connected to host it.
                if (myFragment!=null) {
                    gpsOffDialog = new AlertDialog.Builder(myFragment.getActivity())
                            .setCancelable(true)
                            .setTitle(getApplication().getString(R.string.dialog_gps_off_title))
                            .setMessage(getApplication().getString(R.string.dialog_gps_off_description))
                            .setPositiveButton(getApplication().getString(R.string.dialog_gps_off_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            })
                            .show();
                }
            }
        };
        getPermission();
    }

    /**
     * Registers the listener for GPS fixes. From API 23 on, it first checks the fine-location
     * permission. If the permission is missing and a fragment is connected, a dialog is shown
     * whose button calls this method again.
     */
    private void getPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                try {
                    manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // GPS provider only, a 10 ms minimum interval and a 0 m minimum distance, so
                    // nearly every fix reaches the listener on this thread's looper.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, listener);
                } catch (SecurityException e){
                    if (myFragment!=null){
                        new AlertDialog.Builder(myFragment.getActivity())
                                .setCancelable(true)
                                .setTitle(getApplication().getString(R.string.dialog_gps_error_title))
                                .setMessage(getApplication().getString(R.string.dialog_gps_error_description))
                                .setPositiveButton(getApplication().getString(R.string.dialog_gps_error_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            } else {
                if (myFragment!=null) {
                    new AlertDialog.Builder(myFragment.getActivity())
                            .setCancelable(true)
                            .setTitle(getApplication().getString(R.string.dialog_gps_error_title))
                            .setMessage(getApplication().getString(R.string.dialog_gps_error_description))
                            .setPositiveButton(getApplication().getString(R.string.dialog_gps_error_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPermission();
                                }
                            })
                            .show();
                }
            }
        } else {
            // Below API 23 the permission is granted at install, so updates are requested
            // directly.
            try {
                manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, listener);
            } catch (SecurityException e){
                if (myFragment!=null){
                    new AlertDialog.Builder(myFragment.getActivity())
                            .setCancelable(true)
                            .setTitle(getApplication().getString(R.string.dialog_gps_error_title))
                            .setMessage(getApplication().getString(R.string.dialog_gps_error_description))
                            .setPositiveButton(getApplication().getString(R.string.dialog_gps_error_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // The lifetime, daily and max-speed totals are saved on every destruction.
        new SaveData().execute();
        // A training ended by destroying the service before training_finished ran is still saved
        // here.
        if (!dataSaved) {
            new SaveTraining().execute();
            dataSaved = true;
        }
        if (manager!=null){
            try {
                // Stops the GPS updates so the listener no longer runs after the service is gone.
                manager.removeUpdates(listener);
                manager = null;
            } catch (SecurityException ex){
                Log.e(ex.getClass().getName(),ex.getMessage(),ex.getCause());
            }
        }
        NotificationManager notificationManager =
                (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        mChronometer.stop();
        // Only a time training creates mTimer, so the other types skip this.
        if (training_type==2) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Keeps the fragment for dialogs and pushes the current readings at once, so the UI needn't
     * wait for the next fix. It also removes the ongoing notification while the UI is visible.
     */
    public void activityConnected(Fragment fragment){
        myFragment = fragment;
        double sp = 0;
        if (speed!=null){
            for (int i=0;i<array_size;i++) {
                sp=sp+speed[i];
            }
        }
        sendMessage(sp/array_size,accuracy,training_odometer);
        NotificationManager notificationManager =
                (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Posts the ongoing notification while no UI is connected. Its text shows the paused or
     * running state, and tapping it reopens Main_Activity with its parent stack.
     */
    public void activityDisconnected(){
        myFragment = null;
        Intent intent = new Intent(this, Main_Activity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(Main_Activity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        String text;
        if (isPaused){
            text = getString(R.string.notification_training_paused);
        } else {
            text = getString(R.string.notification_training_resumed);
        }
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.speedometer);
        Notification notification = new Notification.Builder(this)
                .setLargeIcon(bm)
                .setSmallIcon(R.mipmap.speedometer)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .getNotification();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The parameter shadows the field. The chronometer checks make repeated pause or resume calls
     * change nothing but show a toast.
     */
    public void changeWorkoutState(Boolean isPaused){
        this.isPaused = isPaused;
        Toast toast;
        if (!isPaused){
            toast = Toast.makeText(getApplication(), getString(R.string.toast_training_resumed),Toast.LENGTH_SHORT);
            if (!mChronometer.isRunning()) {
                mChronometer.start();
                if (training_type==2) {
                    // Resuming starts a new countdown for the time left. Example: a 1800 s goal
                    // with 125,000 ms on the chronometer gives 1,675,000 ms.
                    mTimer = new CountDownTimer((training_time_goal*1000) - (mChronometer.getTime()-(mChronometer.getTime()%1000)),1000) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            training_finished();
                        }
                    }.start();
                }
            }
        } else {
            toast = Toast.makeText(getApplication(), getString(R.string.toast_training_paused),Toast.LENGTH_SHORT);
            if (mChronometer.isRunning()) {
                mChronometer.stop();
                // The partial second is dropped on pause, so the chronometer and the resumed
                // countdown both work in whole seconds. Example: 125,400 becomes 125,000.
                mChronometer.setTime(mChronometer.getTime()-(mChronometer.getTime()%1000));
                if (training_type==2) {
                    mTimer.cancel();
                }
            }
        }
        toast.show();
    }

    public int getTraining_type(){
        return training_type;
    }

    /**
     * The goal in seconds, 0 unless this is a time training.
     */
    public long getTime_goal(){
        return training_time_goal;
    }

    /**
     * Lifetime distance in display units, two decimals rounded down. Example: 12345.6 m becomes
     * "12.34" with the default divisor.
     */
    public String getOdometer(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        String number = sharedPrefs.getString("pref_miles/km","1000");
        return new BigDecimal(Double.toString(odometer)).divide(new BigDecimal(number), 2, RoundingMode.DOWN).toString();
    }

    public String getOdometer_today(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        String number = sharedPrefs.getString("pref_miles/km","1000");
        return new BigDecimal(Double.toString(odometer_today)).divide(new BigDecimal(number), 2, RoundingMode.DOWN).toString();
    }

    public String getMax_speed(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        String number = sharedPrefs.getString("pref_miles/km","1000");
        // Rounded down to a whole number, so 18000 m/h becomes "18".
        return new BigDecimal(Double.toString(max_speed)).divide(new BigDecimal(number), 0, RoundingMode.DOWN).toString();
    }

    public boolean getWorkoutState(){
        return isPaused;
    }

    /**
     * Clears only the field in memory. The zero reaches the database when SaveData runs in
     * onDestroy.
     */
    public void resetMaxSpeed(){
        max_speed = 0;
    }

    /**
     * MyChronometer is a Chronometer, so callers can show it or read its elapsed time.
     */
    public Chronometer getChronometer(){
        return mChronometer;
    }

    /**
     * Returned from onBind. Clients use it to get this service instance and call it directly.
     */
    public class workout_binder extends Binder {
        public Workout_service getWorkoutService() {
            return Workout_service.this;
        }
    }

    /**
     * Writes the three totals to the rows RestoreData reads, on a background thread. A toast
     * reports a failure.
     */
    private class SaveData extends AsyncTask<Integer,Void,Boolean>{

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean suc;
            SQLiteOpenHelper database_helper = new Database_helper(getApplication());
            SQLiteDatabase database = database_helper.getWritableDatabase();
            try {
                ContentValues database_parameters = new ContentValues();
                database_parameters.put("F_VALUE",odometer);
                ContentValues database_parameters1 = new ContentValues();
                database_parameters1.put("F_VALUE",odometer_today);
                ContentValues database_parameters2 = new ContentValues();
                database_parameters2.put("F_VALUE",max_speed);
                // update only changes rows that already exist. When no row matches today's date,
                // nothing is written for it.
                database.update("TABLE_NAME",database_parameters,"F_NAME =?",new String[]{"ODOMETER"});
                database.update("TABLE_NAME",database_parameters1,"F_DATE =?",new String[]{date});
                database.update("TABLE_NAME",database_parameters2,"F_NAME =?",new String[]{"MAX_SPEED"});
                database.close();
                suc=true;
            }catch (Exception ex){
                Log.e(ex.getClass().getName(),ex.getMessage(),ex.getCause());
                suc=false;
            }
            return suc;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast toast = Toast.makeText(getApplication(), getString(R.string.toast_database_unavailable), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Reads the lifetime odometer, today's distance and the max speed into the fields from a
     * background thread. When a row is missing, its field keeps its current value.
     */
    private class RestoreData extends AsyncTask<Integer,Void,Boolean>{

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean suc;
            SQLiteOpenHelper database_helper = new Database_helper(getApplication());
            SQLiteDatabase database = database_helper.getWritableDatabase();
            try {
                Cursor cursor = database.query("TABLE_NAME", new String[]{"F_VALUE"}, "F_NAME = ?"
                        , new String[]{"ODOMETER"}, null, null, null);
                // moveToFirst is false on an empty result, so a missing row reads as nothing.
                if (cursor.moveToFirst()) {
                    odometer=cursor.getDouble(0);
                }
                cursor.close();
                Cursor cursor1 = database.query("TABLE_NAME", new String[]{"F_VALUE"}, "F_DATE =?"
                        , new String[]{date}, null, null, null);
                if (cursor1.moveToFirst()) {
                    odometer_today=cursor1.getDouble(0);
                }
                cursor1.close();
                Cursor cursor2 = database.query("TABLE_NAME", new String[]{"F_VALUE"}, "F_NAME = ?"
                        , new String[]{"MAX_SPEED"}, null, null, null);
                if (cursor2.moveToFirst()){
                    max_speed=cursor2.getDouble(0);
                }
                cursor2.close();
                database.close();
                suc=true;
            }catch (Exception ex){
                Log.e(ex.getClass().getName(),ex.getMessage(),ex.getCause());
                suc=false;
            }
            return suc;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast toast = Toast.makeText(getApplication(), getString(R.string.toast_database_unavailable), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Takes the elapsed time on the calling thread, inserts one training row in the background,
     * then publishes the row id through db_id.
     */
    private class SaveTraining extends AsyncTask<Integer,Void,Boolean>{
        /**
         * time_sec holds whole seconds of training time. time holds the same value formatted for
         * the row.
         */
        private long time_sec;
        private String time;

        @Override
        protected void onPreExecute() {
            time_sec = mChronometer.getTime() / 1000;
            DateFormat format = new SimpleDateFormat("ss");
            DateFormat format1 = new SimpleDateFormat("mm:ss");
            DateFormat format2 = new SimpleDateFormat("HH:mm:ss");
            Date date = null;
            try {
                // SimpleDateFormat is lenient by default, so a seconds count over 59 rolls over
                // into minutes and hours. Example: 125 gives "02:05", and 3725 gives "01:02:05".
                date = format.parse(String.valueOf(time_sec));
            } catch (ParseException ex){
                Log.e(ex.getClass().getName(),ex.getMessage(),ex.getCause());
            }
            if (date!=null){
                if (time_sec<3600){
                    time=format1.format(date);
                } else {
                    time=format2.format(date);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean suc;
            SQLiteOpenHelper database_helper = new Database_helper(getApplication());
            SQLiteDatabase database = database_helper.getWritableDatabase();
            try {
                ContentValues database_parameters = new ContentValues();
                // This date is the service's dd/MM/yyyy string, not the Date parsed in
                // onPreExecute, which was a local variable there.
                database_parameters.put("TABLE_TRAINING_DATE",date);
                database_parameters.put("TABLE_TRAINING_ODOMETER",training_odometer);
                database_parameters.put("TABLE_TRAINING_MAX_SPEED",training_max_speed);
                // Average in metres per hour, like the maximum: 5000 m over 1800 s gives 2.777 (3
                // decimals, rounded down), times 3600 = 9997.2. A training of under 1 s averages 0.
                BigDecimal bd = time_sec == 0 ? BigDecimal.ZERO : new BigDecimal(Double.toString(training_odometer)).
                        divide(new BigDecimal(Long.toString(time_sec)), 3, RoundingMode.DOWN);
                database_parameters.put("TABLE_TRAINING_AVR_SPEED",bd.multiply(new BigDecimal("3600")).doubleValue());
                database_parameters.put("TABLE_TRAINING_TIME", time);
                database_parameters.put("TABLE_TRAINING_TYPE",training_type);
                // insert returns the new row id, or -1 when the insert fails. This write is what
                // ends the wait in training_finished.
                db_id = database.insert("TABLE_TRAINING_NAME",null,database_parameters);
                database.close();
                suc=true;
            }catch (Exception ex){
                Log.e(ex.getClass().getName(),ex.getMessage(),ex.getCause());
                // -1 as from a failed insert, so the wait in training_finished ends.
                db_id = -1;
                database.close();
                suc=false;
            }
            return suc;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast toast = Toast.makeText(getApplication(), getString(R.string.toast_database_unavailable), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
