// Stand-in for the app's native (Qt/C++) library, which is not here: a Robolectric shadow whose static
// methods run in place of JavaNativeFunctionsClass's native ones. Positions are in degrees, distances in
// nautical miles (one minute of latitude), on a flat local projection. The engine's settings are public
// static fields that a run or a test sets.
package com.belrinix.uninav.engine;

import com.belrinix.uninav.android.JavaNativeFunctionsClass;
import com.belrinix.uninav.android.NavAndroidActivity;
import com.belrinix.uninav.bindings.UniNavActivity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JavaNativeFunctionsClass.class)
public class ShadowJavaNativeFunctionsClass
{
    public static boolean backgroundModeEnabled = false;
    public static boolean internalGPSUsed = false;
    public static int[] sharedTimers = new int[0];

    public static final Map<Integer, Integer> timerTicks = new ConcurrentHashMap<Integer, Integer>();
    public static final Set<Long> runningThreads = ConcurrentHashMap.newKeySet();
    public static final Set<Long> finishedThreads = ConcurrentHashMap.newKeySet();

    private static double[] routeLats;
    private static double[] routeLons;

    @Implementation
    protected static void timerNotify(int nTimerId)
    {
        timerTicks.merge(nTimerId, 1, Integer::sum);
    }

    @Implementation
    protected static int[] getSharedTimers()
    {
        return sharedTimers;
    }

    @Implementation
    protected static void doStartJavaThread(long nMainObjectPtr)
    {
        runningThreads.add(nMainObjectPtr);
        while (!NavAndroidActivity.isInterrupted())
            LockSupport.parkNanos(5000000L); // keeps the interrupt flag for isInterrupted to read
        runningThreads.remove(nMainObjectPtr);
        finishedThreads.add(nMainObjectPtr);
    }

    @Implementation
    protected static int getCurrentWP(double dShipLatitude, double dShipLongitude,
            double[] arWaypointsLatitudes, double[] arWaypointsLongitudes,
            double[] arWaypointsTurnRates)
    {
        if (arWaypointsLatitudes != null && arWaypointsLongitudes != null)
        {
            routeLats = arWaypointsLatitudes;
            routeLons = arWaypointsLongitudes;
        }
        int count = routeLats == null ? 0 : Math.min(routeLats.length, routeLons.length);
        int current = -1;
        double nearest = Double.MAX_VALUE;
        for (int i = 1; i < count; i++)
        {
            double[] v = legAndShip(i, dShipLatitude, dShipLongitude);
            double legLength2 = v[0] * v[0] + v[1] * v[1];
            double t = legLength2 == 0 ? 0 : Math.max(0, Math.min(1, (v[2] * v[0] + v[3] * v[1]) / legLength2));
            double distance = Math.hypot(v[2] - t * v[0], v[3] - t * v[1]);
            if (distance <= nearest)
            {
                nearest = distance;
                current = i;
            }
        }
        return current;
    }

    @Implementation
    protected static boolean checkForAnchorWatchAlarm(double anchor_latitude, double anchor_longitude,
            double ship_latitude, double ship_longitude, double radius_NM)
    {
        return distance(anchor_latitude, anchor_longitude, ship_latitude, ship_longitude) > radius_NM;
    }

    @Implementation
    protected static boolean checkForApproachToWPAlarm(double dShipLatitude, double dShipLongitude,
            double approach_distance, double[] arWaypointsLatitudes, double[] arWaypointsLongitudes,
            double[] arWaypointsTurnRates)
    {
        int i = getCurrentWP(dShipLatitude, dShipLongitude, arWaypointsLatitudes, arWaypointsLongitudes, null);
        if (i < 0)
            return false;
        return distance(dShipLatitude, dShipLongitude, routeLats[i], routeLons[i]) <= approach_distance;
    }

    @Implementation
    protected static boolean checkForOutOfXTDAlarm(double dShipLatitude, double dShipLongitude,
            double[] arWaypointsPortXTDs, double[] arWaypointsStarboardXTDs,
            double[] arWaypointsLatitudes, double[] arWaypointsLongitudes, double[] arWaypointsTurnRates)
    {
        int i = getCurrentWP(dShipLatitude, dShipLongitude, arWaypointsLatitudes, arWaypointsLongitudes, null);
        if (i < 0 || arWaypointsPortXTDs == null || arWaypointsStarboardXTDs == null
                || i >= arWaypointsPortXTDs.length || i >= arWaypointsStarboardXTDs.length)
            return false;
        double[] v = legAndShip(i, dShipLatitude, dShipLongitude);
        double legLength = Math.hypot(v[0], v[1]);
        if (legLength == 0)
            return false;
        // Positive to the left of the leg's course (port), negative to the right (starboard)
        double offLeg = (v[0] * v[3] - v[1] * v[2]) / legLength;
        return offLeg > arWaypointsPortXTDs[i] || -offLeg > arWaypointsStarboardXTDs[i];
    }

    @Implementation
    protected static boolean isBackgroundModeEnable()
    {
        return backgroundModeEnabled;
    }

    @Implementation
    protected static void notifyAlarms(String strMessage, boolean bIsAlarm)
    {
        UniNavActivity.publishAlarmNotification(strMessage, bIsAlarm);
    }

    @Implementation
    protected static boolean isInternalGPSUsed()
    {
        return internalGPSUsed;
    }

    /** The leg from waypoint i-1 to i and the ship, as east and north from the leg's start. */
    private static double[] legAndShip(int i, double latitude, double longitude)
    {
        double[] start = toLocal(routeLats[i - 1], routeLons[i - 1], latitude);
        double[] end = toLocal(routeLats[i], routeLons[i], latitude);
        double[] ship = toLocal(latitude, longitude, latitude);
        return new double[] { end[0] - start[0], end[1] - start[1], ship[0] - start[0], ship[1] - start[1] };
    }

    private static double distance(double latitude1, double longitude1, double latitude2, double longitude2)
    {
        double[] from = toLocal(latitude1, longitude1, latitude1);
        double[] to = toLocal(latitude2, longitude2, latitude1);
        return Math.hypot(to[0] - from[0], to[1] - from[1]);
    }

    /** East and north in nautical miles, longitude scaled at the reference latitude. */
    private static double[] toLocal(double latitude, double longitude, double referenceLatitude)
    {
        return new double[] { longitude * 60 * Math.cos(Math.toRadians(referenceLatitude)), latitude * 60 };
    }
}
