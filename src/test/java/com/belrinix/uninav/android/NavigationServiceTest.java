/*
 * Robolectric tests of NavigationService: the track file it appends and the alarm notifications it
 * raises from location fixes. setUp brings up an activity and builds an Intent of extras, keyed
 * with the X prefix, that turns alarms on and sets each alarm's text to its own name, so the
 * notification text shows which alarm fired. Tests add extras, then start() rebuilds the service
 * from them. deliver() feeds fixes through the location manager on the main looper's clock, and
 * alarm() reads and clears notification 777. Because time comes from advancing that clock, the
 * failure countdown can be measured in whole seconds.
 */
package com.belrinix.uninav.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belrinix.uninav.bindings.UniNavActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest
{
    /**
     * Prefix of every extra key the service reads.
     */
    private static final String X = "com.belrinix.isailor.";
    private final Context app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private LocationManager locations;
    private Intent extras;
    /**
     * The running service. start() destroys it before building the next one.
     */
    private ServiceController<NavigationService> service;

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(UniNavActivity.class).setup();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        extras = new Intent(app, NavigationService.class).putExtra(X + "IsAlarmsEnabled", true);
        for (String alarm : new String[] { "ALM_ANCHOR_WATCH", "ALM_OUT_OF_XTD", "ALM_POS_LOW_ACCURACY",
                "ALM_POS_SYSTEM_FAILURE", "ALM_WP_SWITCH", "ALM_WP_APPROACH" })
            extras.putExtra(X + alarm + ".Text", alarm);
    }

    private void start()
    {
        // Shuts the previous service down first, so only the service built from the current extras
        // is running.
        if (service != null)
            service.destroy();
        service = Robolectric.buildService(NavigationService.class, extras).create().startCommand(0, 1);
    }

    private static Location at(String provider, double lat, double lon, float accuracy)
    {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        return location;
    }

    /** Delivers the fix some seconds after the last one, as the location manager would. */
    private void deliver(long secondsLater, Location location)
    {
        // Advancing the clock first puts the fix's wall and elapsed-realtime stamps secondsLater
        // after the previous fix. The final idle runs whatever the listener posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
        location.setTime(SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alarm()
    {
        // Cancelling after the read means the next call reports only what later fixes posted. A
        // null result means no alarm since the last call.
        Notification notification = shadowOf(notifications).getNotification(777);
        notifications.cancelAll();
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    @Test
    public void trackingAppendsAcceptedFixesEvenWithAlarmsOff() throws Exception
    {
        File dump = new File(app.getCacheDir(), "track.txt");
        extras.putExtra(X + "IsTrackingEnabled", true).putExtra(X + "GPSDumpFilePath", dump.getPath())
                .putExtra(X + "IsAlarmsEnabled", false).putExtra(X + "ALM_ANCHOR_WATCH.Enable", true);
        start();
        deliver(6, at("gps", 59.9, 30.3, 8));
        long gpsSeconds = SystemClock.elapsedRealtime() / 1000;
        deliver(3, at("network", 59.8, 30.2, 40));
        Location withExtras = at("network", 59.7, 30.1, 5);
        withExtras.setAltitude(12.5);
        withExtras.setSpeed(3);
        deliver(6, withExtras);

        // The 8 m GPS fix is written. The 40 m network fix 3 s later is not. The 5 m network fix 6
        // s after that is written with a time 9 s after the GPS fix, and its line carries extra
        // fields including altitude 12.5 and speed 3.0.
        assertEquals(List.of("59.9 30.3 8.0 " + gpsSeconds + " 0 0 0",
                "59.7 30.1 5.0 " + (gpsSeconds + 9) + " 1 12.5 0 1 3.0"), Files.readAllLines(dump.toPath()));
        // The anchor watch is enabled, but with alarms off overall no notification appears.
        assertNull(alarm());
    }

    @Test
    public void eachAlarmReachesNotificationOnePerFix()
    {
        extras.putExtra(X + "ALM_ANCHOR_WATCH.Enable", true).putExtra(X + "ALM_ANCHOR_WATCH.Lat", 10.0)
                .putExtra(X + "ALM_ANCHOR_WATCH.Lon", 0.0).putExtra(X + "ALM_ANCHOR_WATCH.Distance", 0.1)
                .putExtra(X + "ALM_POS_LOW_ACCURACY.Enable", true);
        start();
        // An accurate fix at the anchor point raises nothing.
        deliver(6, at("gps", 10.0, 0.0, 5));
        assertNull(alarm());
        // 0.2/60 degree north is 0.2 minute of latitude, beyond the anchor distance of 0.1. This
        // fix is also 50 m, yet the text is the anchor watch one.
        deliver(6, at("gps", 10.0 + 0.2 / 60, 0.0, 50));
        assertEquals("ALM_ANCHOR_WATCH", alarm());
        // Back at the anchor, only the 50 m accuracy triggers.
        deliver(6, at("gps", 10.0, 0.0, 50));
        assertEquals("ALM_POS_LOW_ACCURACY", alarm());

        // A route north along the meridian: (0,0), (1,0), (2,0)
        extras.putExtra(X + "ALM_ANCHOR_WATCH.Enable", false).putExtra(X + "ALM_POS_LOW_ACCURACY.Enable", false)
                .putExtra(X + "RouteLatArr", new double[] { 0, 1, 2 }).putExtra(X + "RouteLonArr", new double[] { 0, 0, 0 })
                .putExtra(X + "RoutePortXTDArr", new double[] { 0.5, 0.5, 0.5 })
                .putExtra(X + "RouteStbdXTDArr", new double[] { 1, 1, 1 })
                .putExtra(X + "ALM_OUT_OF_XTD.Enable", true).putExtra(X + "ALM_WP_SWITCH.Enable", true)
                .putExtra(X + "ALM_WP_APPROACH.Enable", true).putExtra(X + "ALM_WP_APPROACH.Distance", 0.5);
        start();
        // Heading north, east is starboard. At latitude 0.5, 0.7 minute east is inside the
        // starboard limit of 1, while 0.7 minute west exceeds the port limit of 0.5.
        deliver(6, at("gps", 0.5, 0.7 / 60, 5));
        assertNull(alarm());
        deliver(6, at("gps", 0.5, -0.7 / 60, 5));
        assertEquals("ALM_OUT_OF_XTD", alarm());
        // Latitude 1.5 is past the second route point, so the active waypoint switches.
        deliver(6, at("gps", 1.5, 0, 5));
        assertEquals("ALM_WP_SWITCH", alarm());
        // 0.3 minute short of the last point is inside the approach distance of 0.5.
        deliver(6, at("gps", 2 - 0.3 / 60, 0, 5));
        assertEquals("ALM_WP_APPROACH", alarm());
    }

    @Test
    public void positionSystemFailureAfterSilenceOrDisabledProviders()
    {
        extras.putExtra(X + "ALM_POS_SYSTEM_FAILURE.Enable", true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        // Silence after an accurate fix raises the failure alarm between 59 and 61 s later.
        deliver(6, at("gps", 10, 0, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(alarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ALM_POS_SYSTEM_FAILURE", alarm());

        // After a 50 m fix, no failure alarm comes within 61 s.
        deliver(6, at("gps", 10, 0, 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(alarm());

        deliver(6, at("gps", 10, 0, 5));
        // An accurate fix restarts the countdown, but cancelling the timer stops it, so 61 s pass
        // quietly.
        UniNavActivity.cancelGPSFailTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(alarm());

        // The network provider was enabled before the start, so losing GPS alone raises nothing.
        // Losing both raises the failure alarm at once.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALM_POS_SYSTEM_FAILURE", alarm());

        // A fix that raises another alarm still restarts the countdown.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        extras.putExtra(X + "ALM_ANCHOR_WATCH.Enable", true).putExtra(X + "ALM_ANCHOR_WATCH.Distance", 0.1);
        start();
        // The fix comes 30 s after the start and 40 s more then pass. That is 70 s since the start
        // but only 40 s since the fix, under the 59 s measured above, so the fix restarted the
        // countdown.
        deliver(30, at("gps", 10, 0, 5));
        assertEquals("ALM_ANCHOR_WATCH", alarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNull(alarm());
    }
}
