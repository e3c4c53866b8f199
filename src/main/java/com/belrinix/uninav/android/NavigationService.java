/*
 * Runs as an Android service that listens to GPS and network location fixes, optionally appends
 * each fix to a text dump file, and evaluates navigation alarms through JavaNativeFunctionsClass.
 * onCreate sets up the location manager, the provider map and a 60-second failure timer. Each
 * onStartCommand reloads every setting and route array from the intent extras and registers the
 * listener again. MyListener reads those fields on every fix, checks the alarms in a fixed order
 * and stops at the first one that fires. The static GPSFailTimer and primaryGPSFailText are shared
 * with the static cancelGPSFailTimer method.
 */
package com.belrinix.uninav.android;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NavigationService extends Service {

  /**
   * Minimum interval in milliseconds passed to requestLocationUpdates, and also the window in
   * which a network fix that follows a GPS fix is dropped.
   */
  private static final int UPDATE_PERIOD = 5000;
  /**
   * Accuracy threshold in metres, compared with Location.getAccuracy: fixes above it trigger the
   * low-accuracy alarm, and the failure timer only alarms when the last fix was at or below it.
   */
  public static final int GPS_LOW_ACC_VALUE = 20;

  private static final int NOTIFY_ID = 2789;
  /**
   * Static so it can be assigned before the service exists; onCreate passes it to startForeground
   * only when it is non-null.
   */
  public static Notification fg_notification;

  private final int NoError = 0;
  private final int AccessError = 1;
  private final int ClosedError = 2;
  private final int UnknownSourceError = 3;


  /**
   * Receives fixes from both providers and does all per-fix work by reading and writing the outer
   * service's fields.
   */
  private class MyListener implements LocationListener {

    private void log(String msg) {
      try {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Documents");
        File backgroundLog = new File(dir, "background_log.txt");

        boolean success = backgroundLog.exists();
        if (!success) {
          success = backgroundLog.createNewFile();
        }
        if (success) {
          FileOutputStream os = new FileOutputStream(backgroundLog, true);
          msg = "----------------\n" + msg;
          try {
            os.write((msg + "\n").getBytes(), 0, (msg + "\n").getBytes().length);
            os.flush();
          } finally {
            os.close();
          }
        }
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
      }
    }


    @Override
    public void onLocationChanged(Location locationRecieved) {

      // skip a network fix that arrives shortly after a GPS fix
      if (lastLocation != null && locationRecieved.getTime() - lastLocation.getTime() < UPDATE_PERIOD && lastLocation.getProvider().equals("gps") && locationRecieved.getProvider().equals("network")) {
        return;
      }
      // Example of the filter above: a GPS fix stamped 10000 ms followed by a network fix at 13000
      // ms is dropped (gap 3000 < 5000), while one at 16000 ms is kept. Every kept fix replaces
      // lastLocation before anything else reads it.
      lastLocation = locationRecieved;

      double iLat = lastLocation.getLatitude();
      double iLon = lastLocation.getLongitude();
      // Radius in metres reported by the provider; it feeds both the failure timer and the
      // low-accuracy check.
      double accuracy = lastLocation.getAccuracy();


      if (isTrackingEnabled) {
        //save location to GPS dump
        try {
          File dump = new File(locationDumpFilePath);
          boolean success = dump.exists();
          if (!success) {
            success = dump.createNewFile();
          }
          if (success) {
            // Opened in append mode so earlier fixes stay in the file; I/O errors are swallowed
            // and the alarm checks below still run.
            FileOutputStream os = new FileOutputStream(dump, true);
            // Builds one space-separated line per fix: latitude, longitude, accuracy and time in
            // whole seconds (milliseconds divided as a long), then a 0/1 flag for altitude,
            // bearing and speed, each followed by its value only when the flag is 1. Example:
            // 59.9, 10.7, accuracy 8.0, time 1700000000123 ms and a bearing of 90.0 only give
            // "59.9 10.7 8.0 1700000000 0 1 90.0 0".
            String dumpLine = String.valueOf(iLat) + ' ' + String.valueOf(iLon) + ' ' + String.valueOf(accuracy) + ' ' + String.valueOf(lastLocation.getTime() / 1000) + ' ';
            boolean f = lastLocation.hasAltitude();
            dumpLine += String.valueOf(f ? 1 : 0) + ' ';
            if (f)
              dumpLine += String.valueOf(lastLocation.getAltitude()) + ' ';
            f = lastLocation.hasBearing();
            dumpLine += String.valueOf(f ? 1 : 0) + ' ';
            if (f)
              dumpLine += String.valueOf(lastLocation.getBearing()) + ' ';
            f = lastLocation.hasSpeed();
            dumpLine += String.valueOf(f ? 1 : 0);
            if (f)
              dumpLine += ' ' + String.valueOf(lastLocation.getSpeed());
            dumpLine += '\n';
            try {
              os.write(dumpLine.getBytes(), 0, dumpLine.getBytes().length);
              os.flush();
            } finally {
              os.close();
            }
          }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
      }

      // With alarms off only tracking runs; onStartCommand has already cancelled the failure timer
      // in that case.
      if (!isAlarmsEnabled) return;

      //check for Primary GPS failure
      if (isPrimaryGPSFailEnabled) {
        // Restart the 60 s countdown on each fix, before any alarm below can return. If no fix
        // arrives in time, onFinish judges the accuracy of the last fix.
        GPSFailTimer.cancel();
        GPSFailTimer.setCurrentAccuracy(accuracy);
        GPSFailTimer.start();
      }

      //check for Anchor Watch
      if (isAnchorWatchEnabled && JavaNativeFunctionsClass.checkForAnchorWatchAlarm(anchorLat, anchorLon, iLat, iLon, anchorWatchRadius)) {
        // An anchor-watch alarm ends processing of this fix, so no route alarm can fire on the
        // same fix.
        JavaNativeFunctionsClass.notifyAlarms(anchorWatchText, true);
        return;
      }

      // The remaining checks run in this order: out-of-XTD, low accuracy, waypoint switch,
      // waypoint approach. Any alarm that fires returns, which skips the later checks and the
      // isJustStarted reset for this fix.
      boolean isRouteActive = false;
      //check for Out Of Cross Track Distance
      if (isOutOfXTDEnabled) {
        if (isJustStarted) {
          // The route arrays go to the XTD check only while isJustStarted is true; otherwise null
          // is passed in their place.
          isRouteActive = true;
          if (JavaNativeFunctionsClass.checkForOutOfXTDAlarm(iLat, iLon, WPPortXTDs, WPStbdXTDs, WPLats, WPLons, WPTurnRates)) {
            JavaNativeFunctionsClass.notifyAlarms(outOfXTDText, true);
            return;
          }
        } else if (JavaNativeFunctionsClass.checkForOutOfXTDAlarm(iLat, iLon, WPPortXTDs, WPStbdXTDs, null, null, null)) {
          JavaNativeFunctionsClass.notifyAlarms(outOfXTDText, true);
          return;
        }
      }

      //check for GPS accuracy is set to low
      if (isGPSLowAccEnabled && accuracy > GPS_LOW_ACC_VALUE) {
        // With GPS_LOW_ACC_VALUE at 20, a fix reporting 25 m raises this alarm and skips the
        // waypoint checks, while exactly 20 m does not.
        JavaNativeFunctionsClass.notifyAlarms(primaryGPSLowAccText, false);
        return;
      }

      //check for Switching to Next Waypoint
      if (isSwitchingToNextWPEnabled) {
        int res = 0;
        // Arrays are passed when isJustStarted is true or when no earlier check on this fix set
        // isRouteActive; setting the flag here makes the approach check pass null unless
        // isJustStarted is true.
        if (isJustStarted || !isRouteActive) {
          isRouteActive = true;
          res = JavaNativeFunctionsClass.getCurrentWP(iLat, iLon, WPLats, WPLons, WPTurnRates);
        } else
          res = JavaNativeFunctionsClass.getCurrentWP(iLat, iLon, null, null, null);
        // prevWP is -1 after each start, so the first fix only records the waypoint. Example:
        // prevWP 2 and res 3 raise the switch alarm and store 3. A result of 0 or below never
        // alarms and, once stored, also blocks the alarm on the next fix.
        if (prevWP > 0 && res > 0 && res != prevWP) {
          JavaNativeFunctionsClass.notifyAlarms(switchToWPText, false);
          prevWP = res;
          return;
        }
        prevWP = res;
      }

      //check for Approach to Waypoint if previous failed
      boolean f = false;
      if (isApproachToWPEnabled) {
        if (isJustStarted || !isRouteActive)
          f = JavaNativeFunctionsClass.checkForApproachToWPAlarm(iLat, iLon, distToWP, WPLats, WPLons, WPTurnRates);
        else
          f = JavaNativeFunctionsClass.checkForApproachToWPAlarm(iLat, iLon, distToWP, null, null, null);
      }
      // isJustStarted stays true until the first fix that reaches this point without an approach
      // alarm, so the route arrays keep being passed until then.
      if (f)
        JavaNativeFunctionsClass.notifyAlarms(approachToWPText, false);
      else if (isJustStarted)
        isJustStarted = false;

    }

    @Override
    public void onProviderDisabled(String provider) {
      // provider_enabled starts with both providers set to true, so the failure alarm fires only
      // once every provider in it is disabled. Example: disabling gps leaves network true and
      // gives no alarm; disabling network after that raises it.
      provider_enabled.put(provider, false);
      if (!provider_enabled.containsValue(true) && isAlarmsEnabled && isPrimaryGPSFailEnabled)
        JavaNativeFunctionsClass.notifyAlarms(primaryGPSFailText, true);
    }

    @Override
    public void onProviderEnabled(String provider) {
      provider_enabled.put(provider, true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

  }


  /**
   * Counts down after each start and, on finishing, judges the accuracy stored from the last fix.
   * onLocationChanged cancels and restarts it on every fix, so it only finishes after a full
   * countdown with no fix.
   */
  private class AccCountDownTimer extends CountDownTimer {
    /**
     * Starts at 0, so a timer that finishes before any fix has set it raises the failure alarm.
     */
    private double currentAccuracy = 0;

    public AccCountDownTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    public void setCurrentAccuracy(double value) {
      currentAccuracy = value;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      // Fires only when the last fix was at or below GPS_LOW_ACC_VALUE; a poorer last fix leaves
      // this alarm silent.
      if (currentAccuracy <= GPS_LOW_ACC_VALUE)
        JavaNativeFunctionsClass.notifyAlarms(primaryGPSFailText, true);
    }

  }


  /**
   * Static so cancelGPSFailTimer can reach it without an instance; each onCreate replaces it with
   * a new 60-second timer.
   */
  private static AccCountDownTimer GPSFailTimer = null;

  public static void cancelGPSFailTimer() {
    // Null before the first onCreate, when there is nothing to cancel.
    if (GPSFailTimer == null) return;
    GPSFailTimer.cancel();
  }


  private LocationManager locationManager;
  private MyListener locationListener;
  private Location lastLocation;
  /**
   * Last enabled state seen for each provider name, as reported through the listener callbacks.
   */
  private Map<String, Boolean> provider_enabled;

  private boolean isTrackingEnabled;

  private boolean isAlarmsEnabled;
  /**
   * True from each start command until a fix reaches the end of the alarm checks without an
   * approach alarm; while it is true, the route arrays go to the native checks.
   */
  private boolean isJustStarted;

  protected static String primaryGPSFailText;
  private boolean isPrimaryGPSFailEnabled;
  private String primaryGPSLowAccText;
  private boolean isGPSLowAccEnabled;

  private String locationDumpFilePath;

  private boolean isAnchorWatchEnabled;

  private double anchorLat;
  private double anchorLon;
  private double anchorWatchRadius;
  private String anchorWatchText;

  private boolean isApproachToWPEnabled;

  /**
   * Waypoint index last returned by getCurrentWP; reset to -1 by every start command.
   */
  private int prevWP;
  private double distToWP;
  private String approachToWPText;

  private boolean isSwitchingToNextWPEnabled;
  private String switchToWPText;

  private boolean isOutOfXTDEnabled;
  private String outOfXTDText;

  private String[] WPNames;
  private double[] WPLats;
  private double[] WPLons;
  private double[] WPTurnRates;
  private double[] WPPortXTDs;
  private double[] WPStbdXTDs;


  @Override
  public void onCreate() {
    super.onCreate();
    provider_enabled = new HashMap<String, Boolean>();
    provider_enabled.put("gps", true);
    provider_enabled.put("network", true);
    locationListener = new MyListener();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Seeds lastLocation with the cached GPS fix, falling back to the network one, so the provider
    // filter can compare the first new fix against it.
    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (lastLocation == null)
      lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    // Runs 60000 ms in total with 1000 ms ticks; onTick does nothing, so only onFinish has an
    // effect.
    GPSFailTimer =  new AccCountDownTimer(60000, 1000);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fg_notification != null)
      startForeground(NOTIFY_ID, fg_notification);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Every start resets the route handover and re-reads every setting, so a new intent fully
    // replaces the previous configuration.
    isJustStarted = true;

    isTrackingEnabled = intent.getBooleanExtra("com.belrinix.isailor.IsTrackingEnabled", false);
    locationDumpFilePath = intent.getStringExtra("com.belrinix.isailor.GPSDumpFilePath");

    isAlarmsEnabled = intent.getBooleanExtra("com.belrinix.isailor.IsAlarmsEnabled", false);

    isOutOfXTDEnabled = intent.getBooleanExtra("com.belrinix.isailor.ALM_OUT_OF_XTD.Enable", false);

    WPNames = intent.getStringArrayExtra("com.belrinix.isailor.RouteWPNameArr");
    WPLats = intent.getDoubleArrayExtra("com.belrinix.isailor.RouteLatArr");
    WPLons = intent.getDoubleArrayExtra("com.belrinix.isailor.RouteLonArr");
    WPTurnRates = intent.getDoubleArrayExtra("com.belrinix.isailor.RouteTRArr");
    WPPortXTDs = intent.getDoubleArrayExtra("com.belrinix.isailor.RoutePortXTDArr");
    WPStbdXTDs = intent.getDoubleArrayExtra("com.belrinix.isailor.RouteStbdXTDArr");

    isAnchorWatchEnabled = intent.getBooleanExtra("com.belrinix.isailor.ALM_ANCHOR_WATCH.Enable", false);

    anchorLat = intent.getDoubleExtra("com.belrinix.isailor.ALM_ANCHOR_WATCH.Lat", -1);
    anchorLon = intent.getDoubleExtra("com.belrinix.isailor.ALM_ANCHOR_WATCH.Lon", -1);
    anchorWatchRadius = intent.getDoubleExtra("com.belrinix.isailor.ALM_ANCHOR_WATCH.Distance", 10000000);

    isGPSLowAccEnabled = intent.getBooleanExtra("com.belrinix.isailor.ALM_POS_LOW_ACCURACY.Enable", false);
    isPrimaryGPSFailEnabled = intent.getBooleanExtra("com.belrinix.isailor.ALM_POS_SYSTEM_FAILURE.Enable", false);

    // The countdown runs only when both the alarms and the failure alarm are enabled; otherwise
    // any running countdown is stopped.
    if (isAlarmsEnabled && isPrimaryGPSFailEnabled)
      GPSFailTimer.start();
    else
      GPSFailTimer.cancel();

    isSwitchingToNextWPEnabled = intent.getBooleanExtra("com.belrinix.isailor.ALM_WP_SWITCH.Enable", false);
    prevWP = -1;

    isApproachToWPEnabled = intent.getBooleanExtra("com.belrinix.isailor.ALM_WP_APPROACH.Enable", false);
    distToWP = intent.getDoubleExtra("com.belrinix.isailor.ALM_WP_APPROACH.Distance", 0);

    primaryGPSFailText = intent.getStringExtra("com.belrinix.isailor.ALM_POS_SYSTEM_FAILURE.Text");
    anchorWatchText = intent.getStringExtra("com.belrinix.isailor.ALM_ANCHOR_WATCH.Text");
    outOfXTDText = intent.getStringExtra("com.belrinix.isailor.ALM_OUT_OF_XTD.Text");
    primaryGPSLowAccText = intent.getStringExtra("com.belrinix.isailor.ALM_POS_LOW_ACCURACY.Text");
    approachToWPText = intent.getStringExtra("com.belrinix.isailor.ALM_WP_APPROACH.Text");
    switchToWPText = intent.getStringExtra("com.belrinix.isailor.ALM_WP_SWITCH.Text");

    // Both providers feed the same listener with a 5000 ms minimum interval and no minimum
    // distance, so GPS and network fixes interleave and onLocationChanged drops the network ones
    // that come too close after a GPS fix.
    locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, UPDATE_PERIOD, 0,
            locationListener);
    locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, UPDATE_PERIOD, 0,
            locationListener);
    // Asks the system to restart the service with the last intent if it is killed, so
    // onStartCommand gets the same settings again.
    return START_REDELIVER_INTENT;
  }


  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }


  @Override
  public void onDestroy() {
    // Stops delivery of fixes so the listener no longer updates this service's fields after it is
    // destroyed.
    locationManager.removeUpdates(locationListener);
    super.onDestroy();
  }


}
