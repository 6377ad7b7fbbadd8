/*
 * Hosts the home screen. A navigation drawer's list launches other activities, and a content frame
 * shows either the live speed fragment or, when Workout_service reports a running workout, a
 * Workout_Fragment. The Main_Fragment instance survives recreation through the fragment manager
 * under the "mContent" key. The ActionBarDrawerToggle links the action bar home button to the
 * drawer. Each time the drawer opens or closes, it invalidates the options menu, so that
 * onPrepareOptionsMenu can hide the settings item while the drawer is open.
 */
package com.obvelio.ssports;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class Main_Activity extends Activity {

     private ListView drawer_list;
     private DrawerLayout drawer;
     private ActionBarDrawerToggle drawerToggle;
     private Main_Fragment mFragment;

     @Override
     protected void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
          // putFragment throws if the fragment is not currently in the manager, so the instance is
          // saved only while it is attached.
          if (mFragment != null && mFragment.isAdded())
               getFragmentManager().putFragment(outState, "mContent", mFragment);
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_main);
          // The screen stays on for as long as this window is visible.
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

          if (savedInstanceState != null) {
               // Gets back the instance stored under "mContent". Nothing is stored while the
               // workout fragment shows, and then a new one is made.
               mFragment = (Main_Fragment) getFragmentManager().getFragment(savedInstanceState, "mContent");
               if (mFragment == null) mFragment = new Main_Fragment();
          } else mFragment = new Main_Fragment();

          drawer_list = (ListView) findViewById(R.id.drawer_list);
          drawer_list.setOnItemClickListener(new drawer_list_listener());
          // The order of these titles must match the position cases in changeActivity: 0 is
          // stopwatch, 1 is workout selection, 2 is info and 3 is settings.
          String[] drawer_titles = getResources().getStringArray(R.array.drawer_titles);
          ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, drawer_titles);
          drawer_list.setAdapter(adapter);

          /* Enabling action bar app icon and behaving it as a toggle button for the navigation drawer. There are icon tapping interaction on action bar*/
          getActionBar().setHomeButtonEnabled(true);
          getActionBar().setDisplayHomeAsUpEnabled(true);
          // Only the up indicator shows; the app icon is hidden.
          getActionBar().setDisplayShowHomeEnabled(false);

          drawer = (DrawerLayout) findViewById(R.id.main_drawer_layout);
          drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close) {
               @Override
               public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    invalidateOptionsMenu();
               }
               @Override
               public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
               }
          };
          drawer.setDrawerListener(drawerToggle);

          Fragment fragment;
          // The static flag is read only here, so the frame switches between the two fragments
          // only when the activity is created or recreated.
          if (Workout_service.isRunning) {
               fragment = new Workout_Fragment();
          } else fragment = mFragment;

          /* Show the workout fragment while a workout is running, otherwise the main fragment */
          FragmentTransaction ft = getFragmentManager().beginTransaction();
          ft.replace(R.id.main_frame, fragment);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          ft.commit();
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          getMenuInflater().inflate(R.menu.activity_drawer, menu);
          return super.onCreateOptionsMenu(menu);
     }

     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
          // Called after each invalidateOptionsMenu from the drawer callbacks; for example, an
          // open drawer gives drawerOpen true and hides settings.
          boolean drawerOpen = drawer.isDrawerOpen(drawer_list);
          menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
          return super.onPrepareOptionsMenu(menu);
     }

     @Override
     protected void onPostCreate(Bundle savedInstanceState) {
          // Sync the toggle state after onRestoreInstanceState has occurred.
          super.onPostCreate(savedInstanceState);
          // Sets the indicator to match the drawer's real open or closed state once the views have
          // been restored.
          drawerToggle.syncState();
     }

     @Override
     public void onConfigurationChanged(Configuration newConfig) {
          /* If device configuration will be changed during execution */
          super.onConfigurationChanged(newConfig);
          // Lets the toggle reload its resources for the new configuration, since this activity
          // handles the change itself.
          drawerToggle.onConfigurationChanged(newConfig);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          // Navigation drawer has priority
          if (drawerToggle.onOptionsItemSelected(item)) {
               return drawerToggle.onOptionsItemSelected(item);
          }
          switch (item.getItemId()) {
               case R.id.action_settings:
                    Intent intent = new Intent(this, Settings_activity.class);
                    startActivity(intent);
                    return true;
               default:
                    return super.onOptionsItemSelected(item);
          }
     }

     public void onBackPressed() {
          // With the drawer open, Back only closes it, and the activity stays.
          if (drawer.isDrawerOpen(Gravity.START)) {
               drawer.closeDrawer(Gravity.START);
          } else super.onBackPressed();
     }

     /**
      * Forwards each tapped drawer row's position to changeActivity.
      */
     private class drawer_list_listener implements AdapterView.OnItemClickListener {
          public void onItemClick(AdapterView parent, View view, int position, long id) {
               changeActivity(position);
          }
     }

     /**
      * Maps a drawer position to a target activity and starts it.
      */
     private void changeActivity(int frag) {
          Intent intent = new Intent();
          switch (frag) {
               case 0:
                    intent.setClass(this, Stopwatch_activity.class);
                    break;
               case 1:
                    intent.setClass(this, Workout_select_activity.class);
                    break;
               case 2:
                    intent.setClass(this, Info_activity.class);
                    break;
               case 3:
                    intent.setClass(this, Settings_activity.class);
                    break;
               default:
                    break;
          }
          startActivity(intent);
          // Closing after the launch means the drawer is shut when the user comes back to this
          // screen.
          drawer.closeDrawer(drawer_list);
     }
}
