/*
 * Shows live speed, total distance, session distance and GPS accuracy. While started, the fragment
 * listens for local "MESSAGE_SPEED_SERVICE" broadcasts and binds to speedometer_service; onStop
 * undoes both. When the service connects, the fragment hands itself and the isGood flag to it
 * through setDataListener. The fragment reads that flag back at stop or save and keeps it in saved
 * state, so the flag survives recreation. The unit labels follow the "pref_miles/km" preference
 * each time the fragment starts.
 */
package com.obvelio.ssports;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Main_Fragment extends Fragment {

     /**
      * Inside the anonymous ServiceConnection, this refers to the connection, so the fragment
      * keeps its own reference here. onCreateView sets it, and onCreateView runs before onStart
      * binds.
      */
     private Fragment myFragment;
     TextView speed_text;
     TextView accuracy_text;
     TextView odometer_text;
     TextView odometer_today_text;
     private speedometer_service s_service;
     private boolean bound = false;
     private String text_measurement;
     private int redColor;
     private int blackColor;
     /**
      * Holds the value last returned by the service's getAccuracyStatus. It is false until a saved
      * state or the service provides a value.
      */
     private boolean isGood = false;
     private static final String booleanGood = "isGood";

     private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
               // The extras arrive as display-ready strings. A missing ACCURACY reads as 0, which
               // updateData shows as no signal.
               String Odometer = intent.getStringExtra("ODOMETER");
               String Odometer_today = intent.getStringExtra("ODOMETER_TODAY");
               String Speed = intent.getStringExtra("SPEED");
               int Accuracy = intent.getIntExtra("ACCURACY", 0);
               updateData(Odometer, Odometer_today, Speed, Accuracy);
          }
     };

     private ServiceConnection connection = new ServiceConnection() {
          public void onServiceConnected(ComponentName className, IBinder binder) {
               speedometer_service.speedometer_binder speed_binder = (speedometer_service.speedometer_binder) binder;
               s_service = speed_binder.getSpeedometer();
               // Passes the last known isGood back into the service, so the status carries over
               // into a new binding.
               s_service.setDataListener(myFragment, isGood);
               bound = true;
          }

          public void onServiceDisconnected(ComponentName className) {
               // Android calls this only when the service's process dies unexpectedly; a normal
               // unbind in onStop does not call it.
               bound = false;
          }
     };

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          View layout = inflater.inflate(R.layout.fragment_main, container, false);
          getActivity().setTitle(getActivity().getString(R.string.app_name));

          /* save link to fragment */
          myFragment = this;

          /* link to display fields*/
          speed_text = (TextView) layout.findViewById(R.id.speed);
          odometer_text = (TextView) layout.findViewById(R.id.distance);
          accuracy_text = (TextView) layout.findViewById(R.id.accuracy);
          odometer_today_text = (TextView) layout.findViewById(R.id.distance_session);
          return layout;
     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          if (savedInstanceState != null) {
               // Restores the flag from the last onSaveInstanceState, where onSaveInstanceState
               // stored it under booleanGood.
               isGood = savedInstanceState.getBoolean(booleanGood);
          }
     }

     @Override
     public void onStart() {
          super.onStart();

          // The colors are loaded before the receiver is registered further down, so updateData
          // never runs without them.
          redColor=getActivity().getResources().getColor(R.color.red);
          blackColor=getActivity().getResources().getColor(R.color.black);

          /* Checking permission to use the GPS*/
          if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               // Only fine location is checked, but both location permissions are requested, with
               // request code 1; the answer goes to the host activity.
               ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},1);
          }

          /* Register mMessageReceiver to receive messages.*/
          LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("MESSAGE_SPEED_SERVICE"));
          /* Binding to GPS service */
          Intent intent = new Intent(getActivity(), speedometer_service.class);
          // BIND_AUTO_CREATE creates the service if needed. bound becomes true only in the
          // asynchronous onServiceConnected; stopping before that still unbinds.
          getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);

          /* Set measure name */
          TextView measuring_text = (TextView) getActivity().findViewById(R.id.measuring_text);
          // The lookup goes through the activity's view tree, which contains this fragment's
          // layout once it is attached.
          TextView measuring_text2 = (TextView) getActivity().findViewById(R.id.measuring_text2);
          SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
          // The stored preference is a string: "1000" (also the default) selects kilometres, and
          // any other number selects miles. A non-numeric value would make Integer.valueOf throw.
          String measure_str = sharedPrefs.getString("pref_miles/km", "1000");
          if (Integer.valueOf(measure_str) == 1000) {
               measuring_text.setText(getResources().getString(R.string.km));
               measuring_text2.setText(getResources().getString(R.string.km));
          } else {
               measuring_text.setText(getResources().getString(R.string.miles));
               measuring_text2.setText(getResources().getString(R.string.miles));
          }
     }

     @Override
     public void onStop() {
          /* Unregister since the activity is not visible */
          LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
          /* Unbinding from the GPS service */
          if (bound) {
               // Reads the service's current status before the binding is dropped, because
               // s_service cannot be queried afterwards.
               isGood=s_service.getAccuracyStatus();
               bound = false;
          }
          // Pairs with the bindService in onStart whether or not the connection completed.
          getActivity().unbindService(connection);
          super.onStop();
     }

     @Override
     public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
          // When the service is not bound, the value kept from the last onStop is saved instead.
          if (bound)
               isGood=s_service.getAccuracyStatus();
          outState.putBoolean(booleanGood, isGood);
     }

     /* Updating the data*/
     public void updateData(String odometer, String odometer_today, String speed, Integer accuracy) {
          // Accuracy is in metres. For example, 12 gives "± 12 m" in black, 25 gives the
          // weak-signal text in red, and 0 gives the no-signal text in red.
          String accuracy_str = "± "+accuracy.toString() + " m";
          /* Checking acceptable accuracy*/
          if (accuracy != 0) {
               if (accuracy < 20) {
                    accuracy_text.setTextColor(blackColor);
               } else {
                    accuracy_str = getActivity().getResources().getString(R.string.accuracy_weak_signal);
                    accuracy_text.setTextColor(redColor);
               }
          } else {
               accuracy_str = getActivity().getResources().getString(R.string.accuracy_no_signal);
               accuracy_text.setTextColor(redColor);
          }
          /* Update displays*/
          odometer_text.setText(odometer);
          odometer_today_text.setText(odometer_today);
          accuracy_text.setText(accuracy_str);
          speed_text.setText(speed);
     }
}
