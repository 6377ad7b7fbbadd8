/*
 * A Chronometer that can pause and resume. While stopped, timeWhenStopped holds the elapsed
 * milliseconds, and start rebases the widget so the display continues from that point. The
 * isRunning flag makes repeated start or stop calls do nothing, and getTime and setTime let a
 * caller save and restore the elapsed time.
 */
package com.obvelio.ssports;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class MyChronometer extends Chronometer {

     private long timeWhenStopped = 0;
     /*  Check if chronometer is running */
     private boolean isRunning = false;

     public MyChronometer(Context context) {
          super(context);
     }

     public MyChronometer(Context context, AttributeSet attribute) {
          super(context, attribute);
     }

     public MyChronometer(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
     }

     public void start() {
          if (!isRunning) {
               super.start();
               // Rebasing continues the count; for example, 5000 ms stored gives base = now −
               // 5000, so the display resumes at 0:05.
               setBase(SystemClock.elapsedRealtime()-timeWhenStopped);
               isRunning = true;
          }
     }

     public void stop() {
          if (isRunning) {
               super.stop();
               timeWhenStopped = SystemClock.elapsedRealtime()-getBase();
               // Setting the same base again makes the widget redraw its text with the final
               // value.
               setBase(getBase());
               isRunning = false;
          }
     }

     public void reset() {
          stop();
          // A base of now shows 00:00.
          setBase(SystemClock.elapsedRealtime());
          isRunning = false;
          timeWhenStopped = 0;
     }

     public long getTime(){
          // If the counter is running - return the time difference since the current time
          return isRunning ? SystemClock.elapsedRealtime()-getBase() : timeWhenStopped;
     }
     /**
      * Leaves isRunning unchanged, so a caller restoring a running clock must call start
      * afterwards.
      */
     public void setTime(long time){
          timeWhenStopped = time;
          setBase(SystemClock.elapsedRealtime()-timeWhenStopped);
     }

     public boolean isRunning(){
          return isRunning;
     }
}
