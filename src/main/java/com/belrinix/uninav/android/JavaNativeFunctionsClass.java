/*
 * Declares static methods whose bodies live in a native library, so calling any of them before
 * that library is loaded throws UnsatisfiedLinkError. Routes are passed as separate latitude,
 * longitude and turn-rate arrays, and cross-track limits as separate port and starboard arrays,
 * instead of as objects.
 */
package com.belrinix.uninav.android;

public class JavaNativeFunctionsClass 
{
    public static native void timerNotify(int nTimerId);
    
    public static native int[] getSharedTimers();

    /**
     * Runs as the whole body of the thread that NavAndroidActivity.startJavaThread creates, with
     * the same pointer that keys that thread in its map, so the thread ends when this call
     * returns.
     */
    public static native void doStartJavaThread(long nMainObjectPtr);
    
    public static native int getCurrentWP(double dShipLatitude, double dShipLongitude,
            double[] arWaypointsLatitudes, double[] arWaypointsLongitudes,
            double[] arWaypointsTurnRates );

    public static native boolean checkForAnchorWatchAlarm(
            double anchor_latitude, double anchor_longitude,
            double ship_latitude, double ship_longitude,
            double radius_NM
            );

    public static native boolean checkForApproachToWPAlarm(
            double dShipLatitude, double dShipLongitude, 
            double approach_distance, 
            double[] arWaypointsLatitudes, double[] arWaypointsLongitudes, 
            double[] arWaypointsTurnRates
            );
    
    public static native boolean checkForOutOfXTDAlarm(
            double dShipLatitude, double dShipLongitude, 
            double[] arWaypointsPortXTDs, 
            double[] arWaypointsStarboardXTDs, 
            double[] arWaypointsLatitudes, 
            double[] arWaypointsLongitudes,
            double[] arWaypointsTurnRates
            );
    
    public static native boolean isBackgroundModeEnable();
    
    public static native void notifyAlarms(String strMessage, boolean bIsAlarm);
    
    public static native boolean isInternalGPSUsed();
    
}
