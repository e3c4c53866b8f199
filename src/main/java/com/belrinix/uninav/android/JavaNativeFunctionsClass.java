package com.belrinix.uninav.android;

/**
 * Native entry points. Each declaration must match a function exported by the loaded native
 * library, or the call throws UnsatisfiedLinkError.
 */
public class JavaNativeFunctionsClass 
{
    public static native void timerNotify(int nTimerId);
    
    public static native int[] getSharedTimers();

    /**
     * Runs as the body of the thread created by NavAndroidActivity.startJavaThread, so it executes
     * off the caller's thread.
     */
    public static native void doStartJavaThread(long nMainObjectPtr);
    
    public static native int getCurrentWP(double dShipLatitude, double dShipLongitude,
            double[] arWaypointsLatitudes, double[] arWaypointsLongitudes,
            double[] arWPRemainingDistances );

    public static native boolean checkForAnchorWatchAlarm(
            double ship_latitude_RAD, double ship_longitude_RAD,
            double anchor_latitude_RAD, double anchor_longitude_RAD,
            double radius_NM
            );

    public static native boolean checkForApproachToWPAlarm(
            double dShipLatitude, double dShipLongitude, 
            double alarm_time_sec, 
            double[] arWaypointsLatitudes, double[] arWaypointsLongitudes, 
            double[] arWPRemainingDistances
            );
    
    public static native boolean checkForOutOfXTDAlarm(
            double dShipLatitude, double dShipLongitude, 
            double[] arPrecedentWaypointToCurrentOneSTDCourseLatLonBearing, 
            double[] arXTDAlarmRangeNM, 
            double[] arActualPositionXTDAndCrossCourseAngle, 
            double[] arStartPointToShipSTDCourseDistanceBearing,
            double[] arAlarmOutput
            );
    
    public static native boolean isBackgroundModeEnable();
    
    public static native void notifyAlarms(String strSectionChannel, boolean bvip);
    
    public static native boolean isInternalGPSUsed();
    
}
