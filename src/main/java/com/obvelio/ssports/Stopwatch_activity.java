/*
 * A stopwatch screen: three buttons call start, stop and reset on a MyChronometer, and the screen
 * stays on while the stopwatch is shown. The elapsed milliseconds and the running flag go into the
 * saved state and are restored in onCreate, so the count survives recreation. The options menu
 * offers the settings screen, as the home screen does.
 */
package com.obvelio.ssports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class Stopwatch_activity extends Activity {

     MyChronometer mChronometer;

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          getActionBar().setDisplayShowHomeEnabled(false);

          setContentView(R.layout.activity_stopwatch);
          // The layout must declare this view as a MyChronometer, or the cast fails.
          mChronometer = (MyChronometer) findViewById(R.id.chronometer);

          Button mStartButton = (Button) findViewById(R.id.start_button);
          mStartButton.setOnClickListener(mStartListener);
          Button mStopButton = (Button) findViewById(R.id.stop_button);
          mStopButton.setOnClickListener(mStopListener);
          Button mResetButton = (Button) findViewById(R.id.reset_button);
          mResetButton.setOnClickListener(mResetListener);

          if (savedInstanceState != null) {
               long time = savedInstanceState.getLong("time");
               boolean isRunning = savedInstanceState.getBoolean("isRunning");

               // setTime must come first: start rebases from the restored timeWhenStopped, and
               // calling it earlier would begin from zero.
               mChronometer.setTime(time);
               if (isRunning) {
                    mChronometer.start();
               }
          }
     }

     View.OnClickListener mStartListener = new View.OnClickListener() {
          public void onClick(View v) {
               mChronometer.start();
          }
     };

     View.OnClickListener mStopListener = new View.OnClickListener() {
          public void onClick(View v) {
               mChronometer.stop();
          }
     };

     View.OnClickListener mResetListener = new View.OnClickListener() {
          public void onClick(View v) {
               mChronometer.reset();
          }
     };

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          // Reuses the home screen's menu resource, so this screen shows the same settings item.
          getMenuInflater().inflate(R.menu.activity_drawer, menu);
          return super.onCreateOptionsMenu(menu);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          switch (item.getItemId()) {
               case R.id.action_settings:
                    Intent intent = new Intent(this, Settings_activity.class);
                    startActivity(intent);
                    return true;
               default:
                    return super.onOptionsItemSelected(item);
          }
     }

     @Override
     public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
          // getTime returns the live elapsed time while running and the frozen value while
          // stopped; for example, 7000 ms is saved as 7000 either way.
          outState.putLong("time", mChronometer.getTime());
          outState.putBoolean("isRunning", mChronometer.isRunning());
     }
}
