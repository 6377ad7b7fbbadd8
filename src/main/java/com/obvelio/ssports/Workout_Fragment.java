/*
 * Shows a running workout's live figures and lets the user pause, resume or stop it, taking all
 * data from Workout_service. In onStart the fragment binds only if the service is already running;
 * otherwise it jumps to Main_Activity and Info_activity. Once bound, initializeTraining matches
 * the pause/resume button to the service, sets the title and goal views for the training type, and
 * places the service's chronometer in the layout. Speed, accuracy, distance and, for distance
 * workouts, the remaining amount arrive as local broadcasts that mMessageReceiver passes to
 * updateData. onStop undoes the binding, the receiver and the chronometer placement, so every
 * start sets them up again.
 */
package com.obvelio.ssports;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Workout_Fragment extends Fragment {

    /**
     * Stays null until the connection delivers the binder, which is why each button handler
     * returns early while it is null.
     */
    private Workout_service workout_service;
    private boolean accuracyGood = true;

    private int redColor;
    private int blackColor;

    /**
     * True while an unbindService call is still owed; both the stop dialog and onStop clear it, so
     * the connection is unbound only once.
     */
    private boolean bound;

    private TextView speed_text;
    private TextView accuracy_text;
    private TextView left_text;
    private TextView percentage_left;
    private TextView odometer_training_text;

    private MyChronometer mChronometer;

    private ImageSwitcher button_switcher;
    /**
     * Records which image the switcher shows, with true meaning paused; it is compared with the
     * service's state to decide whether showNext is needed to bring the two into line.
     */
    private boolean button_switcher_status;

    /**
     * Read from the service: 1 is distance, 2 is duration and 3 is basic, as the switch in
     * initializeTraining handles them.
     */
    private int training_type;
    /**
     * Goal in seconds, since update_time subtracts elapsed whole seconds from it.
     */
    private long time_goal;

    /**
     * Kept because inside the anonymous ServiceConnection, this refers to the connection rather
     * than the fragment.
     */
    private Fragment myFragment;

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to Workout_service, cast the IBinder and get the Workout_service instance
            Workout_service.workout_binder workout_binder = (Workout_service.workout_binder) service;
            workout_service = workout_binder.getWorkoutService();
            bound = true;
            workout_service.activityConnected(myFragment);

            // initializeTraining reads everything from the service, so it can run only here, after
            // workout_service has been set.
            initializeTraining();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_workout, container, false);
        // myFragment is set here because onServiceConnected runs later and needs this fragment.
        myFragment = this;

        // The flag is added to the host window and is not cleared anywhere in this class, so it
        // outlasts this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        button_switcher = (ImageSwitcher) view.findViewById(R.id.training_button_switcher);
        // Fades that cross-fade the pause and resume images over 350 ms each time showNext is
        // called.
        Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(350);

        Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(350);

        button_switcher.setInAnimation(in);
        button_switcher.setOutAnimation(out);

        speed_text = (TextView) view.findViewById(R.id.speed);
        accuracy_text = (TextView) view.findViewById(R.id.accuracy);
        odometer_training_text = (TextView) view.findViewById(R.id.distance_session);
        left_text = (TextView) view.findViewById(R.id.workout_fragment_remaining);
        percentage_left = (TextView) view.findViewById(R.id.workout_fragment_percentage);

        ImageButton stop = (ImageButton) view.findViewById(R.id.stop_training);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.dialog_workout_stop_title))
                        .setMessage(getString(R.string.dialog_workout_stop_description))
                        .setPositiveButton(getString(R.string.dialog_workout_stop_positive), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Until the service connects there is nothing to stop.
                                if (workout_service == null) return;
                                // Ends the workout in the service; the returned id is passed to
                                // Info_activity so it can show that session.
                                long id = workout_service.training_finished();

                                // Unbinding here and clearing bound means onStop skips its own
                                // unbind, activityDisconnected and chronometer removal.
                                if (bound) {
                                    getActivity().unbindService(connection);
                                    bound = false;
                                }

                                Intent backIntent = new Intent(getActivity(), Main_Activity.class);
                                // Clearing the task on the first intent leaves a fresh stack of
                                // Main_Activity with Info_activity on top, so Back from the
                                // summary returns to the main screen.
                                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                Bundle bundle = new Bundle();
                                Intent resultIntent = new Intent(getActivity(),Info_activity.class);
                                bundle.putLong("INFO_DATA",id);
                                resultIntent.putExtra("INFO_DATA",bundle);

                                // getActivities starts both intents as one stack; FLAG_ONE_SHOT
                                // allows this PendingIntent to be sent only once.
                                PendingIntent resultPendingIntent = PendingIntent.getActivities(getActivity(),1,
                                        new Intent[]{backIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT);

                                try {
                                    resultPendingIntent.send();
                                } catch (Exception ex) {
                                    Log.e(ex.getClass().getName(),ex.getMessage(),ex.getCause());
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_workout_stop_negative), new DialogInterface.OnClickListener() {
                            // Cancel does nothing beyond closing the dialog, so the workout keeps
                            // running.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        });

        ImageButton pause = (ImageButton) view.findViewById(R.id.pause_training);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true means paused. showNext toggles between the two images, and
                // button_switcher_status records which one is shown. Taps before the service
                // connects do nothing.
                if (workout_service == null) return;
                workout_service.changeWorkoutState(true);
                button_switcher.showNext();
                button_switcher_status = true;
            }
        });

        ImageButton play = (ImageButton) view.findViewById(R.id.resume_training);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workout_service == null) return;
                workout_service.changeWorkoutState(false);
                button_switcher.showNext();
                button_switcher_status = false;
            }
        });

        return view;
    }

    private void initializeTraining() {
        String title;
        training_type = workout_service.getTraining_type();
        if(workout_service.getWorkoutState()) { //pause
            // showNext toggles, so it is called only when the shown image differs from the
            // service's state; this also corrects the view after the fragment is recreated.
            if(!button_switcher_status) button_switcher.showNext();
        } else {
            if(button_switcher_status) button_switcher.showNext();
        }

        button_switcher_status = workout_service.getWorkoutState();

        switch (training_type){
            // A basic workout has no goal, so all four remaining and percentage views are hidden.
            case 3: // basic
                title = getActivity().getResources().getString(R.string.workout_basic);
                getActivity().findViewById(R.id.workout_fragment_remaining).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.workout_fragment_percentage).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.workout_fragment_percentage_text).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.workout_fragment_left_text).setVisibility(View.INVISIBLE);

                break;
            case 1: // distance
                title = getActivity().getResources().getString(R.string.workout_distance);
                TextView measuring_text = (TextView) getActivity().findViewById(R.id.workout_distance_measuring_text2);
                // The unit preference is stored as a string; "1000", also the default, selects
                // kilometres and any other number selects miles.
                if(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_miles/km", "1000")) == 1000){
                    measuring_text.setText(getString(R.string.km));
                } else {
                    measuring_text.setText(getString(R.string.miles));
                }
                break;
            case 2: // duration
                title = getActivity().getResources().getString(R.string.workout_duration);
                time_goal = workout_service.getTime_goal();
                break;
            default:
                title = getActivity().getResources().getString(R.string.app_name);
        }

        getActivity().getActionBar().setTitle(title);

        // The chronometer belongs to the service and keeps counting while no fragment is attached;
        // the fragment only restyles it and shows it.
        mChronometer = (MyChronometer) workout_service.getChronometer();
        mChronometer.setTextColor(getResources().getColor(R.color.black));
        // getDimension returns pixels and setTextSize expects scaled units, so dividing by density
        // turns, for example, 48 px at density 2 into a size of 24.
        mChronometer.setTextSize(getResources().getDimension(R.dimen.fragment_workout_text_size_l)/getResources().getDisplayMetrics().density);

        if(training_type == 2) {

            // Called once before the listener is set so the remaining time and percentage appear
            // without waiting for the first tick.
            update_time();
            mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                public void onChronometerTick(Chronometer chronometer) {
                    update_time();
                }
            });
        }

        GridLayout grid_time = (GridLayout) getActivity().findViewById(R.id.workout_grid_time);
        // A view can have only one parent, so this succeeds on later binds only because onStop
        // removes the chronometer from the grid.
        grid_time.addView(mChronometer);
    }

    private void update_time() {
        long time_passed = mChronometer.getTime();

        // Drops the milliseconds remainder, so 65,432 ms becomes 65,000 ms.
        time_passed = time_passed - (time_passed % 1000);

        // Milliseconds divided by goal seconds and then by 10 gives the percent elapsed using
        // integer division: 65,000 ms with a goal of 600 s gives 108, then 10, which shows as 10.
        percentage_left.setText(String.valueOf((int) Math.floor(time_passed/time_goal/10)));

        time_passed = time_passed / 1000;

        // Seconds still to go: a goal of 600 s after 65 s leaves 535.
        long left_time = time_goal - time_passed;

        // A lenient "ss" parse carries seconds over into minutes and hours, so 535 parses to
        // 00:08:55 and 3725 to 01:02:05; parsing and formatting use the same time zone, so the
        // offset cancels out.
        DateFormat parser = new SimpleDateFormat("ss");
        DateFormat formatter_m = new SimpleDateFormat("mm:ss");
        DateFormat formatter_H = new SimpleDateFormat("HH:mm:ss");

        Date Left_date = null;
        try {
            Left_date = parser.parse(String.valueOf(left_time));
        } catch (ParseException ex) {
            Log.e(ex.getClass().getName(), ex.getMessage(), ex.getCause());
        }

        if(Left_date != null){
            // Times under an hour drop the hours field, so 535 seconds shows as 08:55.
            if(left_time < 3600) { //mm:ss
                left_text.setText(formatter_m.format(Left_date));
            } else {
                left_text.setText(formatter_H.format(Left_date));
            }
        }

        // Once the goal is reached, the switcher is realigned with the service's current pause
        // state, in case that state differs from the image shown.
        if(left_time <= 0) {
            if(workout_service.getWorkoutState()) { //pause
                if(!button_switcher_status) button_switcher.showNext();
            } else {
                if(button_switcher_status) button_switcher.showNext();
            }
        }

        // Stored on every tick so the next comparison uses the state just read from the service.
        button_switcher_status = workout_service.getWorkoutState();
    }

    @Override
    public void onStart() {
        super.onStart();

        Resources res = getActivity().getResources();

        // Colours cached for the three-argument updateData.
        redColor = res.getColor(R.color.red);
        blackColor = res.getColor(R.color.black);

        // If fine location is not granted, both location permissions are requested with request
        // code 1.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        if (!bound){
            // Binding with flags 0 does not create the service, so the fragment binds only when a
            // workout is already running.
            if(Workout_service.isRunning) {
                Intent intent = new Intent(getActivity(), Workout_service.class);
                getActivity().bindService(intent, connection, 0);
            } else {
                // EXIT and show some info
                Intent backIntent = new Intent(getActivity(), Main_Activity.class);
                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Bundle bundle = new Bundle();
                Intent resultIntent = new Intent(getActivity(),Info_activity.class);
                bundle.putLong("INFO_DATA",0);
                resultIntent.putExtra("INFO_DATA",bundle);

                PendingIntent resultPendingIntent = PendingIntent.getActivities(getActivity(),1,
                        new Intent[]{backIntent, resultIntent}, PendingIntent.FLAG_ONE_SHOT);

                try {
                    resultPendingIntent.send();
                } catch (Exception ex) {
                    Log.e(ex.getClass().getName(),ex.getMessage(),ex.getCause());
                }
            }
        }

        // Register msg receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("MESSAGE_WORKOUT_SERVICE"));
        
        // Same unit rule as in initializeTraining, applied to the label that sits beside the
        // session distance.
        TextView measuring_text = (TextView) getActivity().findViewById(R.id.measuring_text);

        if(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_miles/km", "1000")) == 1000){
            measuring_text.setText(getString(R.string.km));
        } else {
            measuring_text.setText(getString(R.string.miles));
        }
    }

    // handler for received Intents for the "MESSAGE_WORKOUT_SERVICE" event
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String Speed = intent.getStringExtra("SPEED");
            // A missing accuracy extra defaults to 0, which updateData shows as no signal.
            int Accuracy = intent.getIntExtra("ACCURACY", 0);
            String Odometer_training = intent.getStringExtra("ODOMETER_TRAINING");
            // Only distance workouts carry the remaining amount and the percentage in the
            // broadcast; the other types update those views themselves or hide them.
            if(training_type == 1) {
                String percentage = intent.getStringExtra("PERCENTAGE_LEFT");
                String left_text = intent.getStringExtra("LEFT_TEXT");
                updateData(Speed, Accuracy, Odometer_training,left_text,percentage);
            } else {
                updateData(Speed, Accuracy, Odometer_training);
            }
        }
    };

    @Override
    public void onStop() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        // Everything in this block assumes a live binding: the service is told the fragment is
        // gone, and the chronometer is removed so the next initializeTraining can add it again.
        if (bound){
            getActivity().unbindService(connection);
            bound = false;
            workout_service.activityDisconnected();
            GridLayout grid_time = (GridLayout) getActivity().findViewById(R.id.workout_grid_time);
            grid_time.removeView(mChronometer);
        }
        super.onStop();
    }


    /**
     * Accuracy is in metres: 0 shows the no-signal text in red, 1 to 19 shows, for example, "± 12
     * m" in black, and 20 or more shows the weak-signal text in red in place of the number.
     */
    private void updateData(String Speed, Integer Accuracy, String Odometer_training) {
        String accuracy_format;

        accuracy_format = "± " +  Accuracy.toString() + " m";

        if(Accuracy == 0) {
            accuracy_text.setTextColor(redColor);
            accuracy_format = getActivity().getResources().getString(R.string.accuracy_no_signal);
        } else if (Accuracy < 20) {
                accuracy_text.setTextColor(blackColor);
        } else {
            accuracy_format = getActivity().getResources().getString(R.string.accuracy_weak_signal);
            accuracy_text.setTextColor(redColor);
        }

        odometer_training_text.setText(Odometer_training);
        speed_text.setText(Speed);
        accuracy_text.setText(accuracy_format);
    }

    /**
     * Uses the same thresholds as the three-argument version, but looks up the colours each time
     * and changes colour only while the fragment is added.
     */
    private void updateData(String Speed, Integer Accuracy, String Odometer_training, String remaining_text, String percentage) {
        String accuracy_format;

        accuracy_format = "± " +  Accuracy.toString() + " m";

        if(Accuracy == 0) {
            if(isAdded()){
                accuracy_text.setTextColor(getActivity().getResources().getColor(R.color.red));
            }
            accuracy_format = getActivity().getResources().getString(R.string.accuracy_no_signal);
        } else if (Accuracy < 20) {
            if(isAdded()){
                accuracy_text.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            accuracy_format = getActivity().getResources().getString(R.string.accuracy_weak_signal);
            if(isAdded()){
                accuracy_text.setTextColor(getResources().getColor(R.color.red));
            }
            // On a weak signal, speed is marked as approximate, so "12.3" is shown as "~12.3".
            Speed = "~" + Speed;
        }

        odometer_training_text.setText(Odometer_training);
        speed_text.setText(Speed);
        accuracy_text.setText(accuracy_format);

        // The remaining amount and percentage are shown exactly as the service formatted them.
        left_text.setText(remaining_text);
        percentage_left.setText(percentage);
    }
}
