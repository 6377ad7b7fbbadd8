/*
 * Turns the filled-in form into a Bundle, starts Workout_service with it under
 * Workout_service.DATA, and then returns to Main_Activity and closes itself. The kind goes into
 * TRAINING_TYPE: 1 for distance, 2 for duration, and 3 for any other state of the radio group.
 * Only the goal field that matches the chosen kind is parsed. If that goal is missing, unparsable
 * or zero, the method shows a toast and starts neither the service nor the activity.
 */
package com.obvelio.ssports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Chooses a distance (1), duration (2) or basic (3) workout with its goal and starts
 * Workout_service with it; Main_Activity then shows the running workout.
 */
public class Workout_select_activity extends Activity {

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_workout_select);
          // All work happens in startWorkout, so a click with bad input leaves this screen open
          // for the user to correct it.
          findViewById(R.id.workout_start).setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                    startWorkout();
               }
          });
     }

     /**
      * Both fields are read for every kind, but only the matching one is parsed. For example, a
      * duration workout with "5" typed in the distance field still fails, because the time field
      * is empty.
      */
     private void startWorkout() {
          RadioGroup types = (RadioGroup) findViewById(R.id.workout_types);
          String distance = ((EditText) findViewById(R.id.workout_distance_goal)).getText().toString();
          String minutes = ((EditText) findViewById(R.id.workout_time_goal)).getText().toString();
          Bundle bundle = new Bundle();
          try {
               // getCheckedRadioButtonId returns -1 when no button is checked, so the default case
               // covers an unselected group as well as the basic button.
               switch (types.getCheckedRadioButtonId()) {
                    case R.id.workout_type_distance:
                         // In the unit of "pref_miles/km"; the service turns it into metres.
                         bundle.putDouble(Workout_service.TRAINING_DISTANCE, Double.valueOf(distance));
                         bundle.putInt(Workout_service.TRAINING_TYPE, 1);
                         break;
                    case R.id.workout_type_duration:
                         // Integer.valueOf throws NumberFormatException for "" and for decimals
                         // such as "1.5", and the catch below turns that into the no-goal toast.
                         bundle.putInt(Workout_service.TRAINING_TIME, Integer.valueOf(minutes));
                         bundle.putInt(Workout_service.TRAINING_TYPE, 2);
                         break;
                    default:
                         bundle.putInt(Workout_service.TRAINING_TYPE, 3);
                         break;
               }
               // The default of 1 lets each check pass for the key the chosen kind did not set. So
               // only the entered goal is tested: distance "0" reads 0.0 and fails, while basic
               // sets neither key and passes.
               if (bundle.getDouble(Workout_service.TRAINING_DISTANCE, 1) == 0
                         || bundle.getInt(Workout_service.TRAINING_TIME, 1) == 0) {
                    // This reuses the catch path, so a zero goal gets the same toast as an
                    // unparsable one.
                    throw new NumberFormatException();
               }
          } catch (NumberFormatException ex) {
               // An empty or 0 goal starts nothing.
               Toast.makeText(this, getString(R.string.toast_workout_no_goal), Toast.LENGTH_SHORT).show();
               return;
          }
          Intent service = new Intent(this, Workout_service.class);
          service.putExtra(Workout_service.DATA, bundle);
          startService(service);
          // Brings back the Main_Activity below, which now shows Workout_Fragment.
          Intent main = new Intent(this, Main_Activity.class);
          // With CLEAR_TOP, an existing Main_Activity in the task is brought to the front with the
          // screens above it removed, instead of a second copy being stacked.
          main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(main);
          // finish also removes this screen when no Main_Activity was below it.
          finish();
     }
}
