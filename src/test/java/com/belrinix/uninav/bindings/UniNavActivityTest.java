/*
 * Robolectric tests of UniNavActivity: launch permissions, view intents for route files at launch
 * and while running, permission results, the Play services version check, alarm notifications and
 * the handover to NavigationService when the activity stops. setUp provides another app's content
 * provider and resets the static engine flags and the opened-file list that
 * ShadowJavaNativeFunctionsClass and ShadowUniNavActivity keep. The activity's stored Uri and Play
 * services flag are static, so each test sets what it reads. Dialog buttons are pressed through
 * clickLatestDialog, which idles the main looper so the posted results land before the asserts.
 */
package com.belrinix.uninav.bindings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.belrinix.uninav.android.NavigationService;
import com.belrinix.uninav.engine.ShadowJavaNativeFunctionsClass;
import com.belrinix.uninav.engine.ShadowUniNavActivity;
import com.belrinix.uninav.plotter.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UniNavActivityTest
{
    /** Another app's provider that serves the bytes of its one file for any Uri. */
    public static class OtherAppFiles extends ContentProvider
    {
        /**
         * The one file served for every Uri. setUp writes the route bytes into a fresh temp file.
         */
        static File served;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        { return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] route = "<kml><Placemark/></kml>".getBytes();

    @Before
    public void setUp() throws Exception
    {
        OtherAppFiles.served = File.createTempFile("route", ".kml");
        Files.write(OtherAppFiles.served.toPath(), route);
        // Registers the provider under the authority the test Uris use.
        Robolectric.setupContentProvider(OtherAppFiles.class, "com.example.files");
        // As from a pipe, a read of the route gives at most 8 bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://com.example.files/route"),
                () -> new ByteArrayInputStream(route)
                { @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 8)); } });
        // These flags and the opened-file list are static, so each test starts with background
        // mode and internal GPS off and no opened files.
        ShadowJavaNativeFunctionsClass.backgroundModeEnabled = false;
        ShadowJavaNativeFunctionsClass.internalGPSUsed = false;
        ShadowUniNavActivity.openedFiles.clear();
    }

    private static Intent view(String uri, String type)
    {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
    }

    private static AlertDialog clickLatestDialog(int which)
    {
        // Presses a button on the newest alert dialog, then idles the main looper so work the
        // click posted has run. The dialog is returned for further checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void installPlayServices(int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void launchRequestsPermissionsAndPreparesNavigationService()
    {
        UniNavActivity activity = Robolectric.buildActivity(UniNavActivity.class).setup().get();

        // Launch asks, with request code 1337, for fine location, external storage writing and
        // phone state, in that order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1337, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE },
                request.requestedPermissions);
        // With no Play services package installed, the flag is off.
        assertFalse(UniNavActivity.isGooglePlayServicesEnabled());
        assertEquals(NavigationService.class.getName(), UniNavActivity.navigationIntent.getComponent().getClassName());
        assertEquals("iSailor Background", NavigationService.fg_notification.getChannelId());
    }

    @Test
    public void viewIntentAtLaunchStoresCopyOrUri() throws Exception
    {
        // The 23-byte route arrives at most 8 bytes per read (8, 8, 7), so only a copy that keeps
        // reading gets all of it. The copy goes to the cache dir, and its file Uri is what is
        // stored.
        Robolectric.buildActivity(UniNavActivity.class,
                view("content://com.example.files/route", UniNavActivity.KML_MIMETYPE)).create();
        String stored = UniNavActivity.getStoredIntentUri();
        assertTrue(stored.startsWith("file://" + app.getCacheDir().getAbsolutePath()));
        assertArrayEquals(route, Files.readAllBytes(new File(Uri.parse(stored).getPath()).toPath()));

        // A file Uri is stored as given, with no copy.
        Robolectric.buildActivity(UniNavActivity.class, view("file:///sdcard/a.gpx", UniNavActivity.GPX_MIMETYPE)).create();
        assertEquals("file:///sdcard/a.gpx", UniNavActivity.getStoredIntentUri());

        // text/plain is not a route type, so nothing is stored and the earlier value is cleared.
        Robolectric.buildActivity(UniNavActivity.class, view("content://com.example.files/notes", "text/plain")).create();
        assertNull(UniNavActivity.getStoredIntentUri());
    }

    @Test
    public void viewIntentWhileRunningReachesEngine() throws Exception
    {
        ActivityController<UniNavActivity> controller = Robolectric.buildActivity(UniNavActivity.class).setup();
        // While running, each new intent reaches the engine in order: the content Uri as a cache
        // copy, the file Uri unchanged.
        controller.newIntent(view("content://com.example.files/route", UniNavActivity.KMZ_MIMETYPE));
        controller.newIntent(view("file:///sdcard/b.kml", UniNavActivity.KML_MIMETYPE));

        assertEquals(2, ShadowUniNavActivity.openedFiles.size());
        assertArrayEquals(route, Files.readAllBytes(new File(Uri.parse(ShadowUniNavActivity.openedFiles.get(0)).getPath()).toPath()));
        assertEquals("file:///sdcard/b.kml", ShadowUniNavActivity.openedFiles.get(1));
    }

    @Test
    public void grantedPermissionsCopyRingtone() throws Exception
    {
        UniNavActivity activity = Robolectric.buildActivity(UniNavActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The result arrays are empty, so the outcome follows the permissions actually granted.
        activity.onRequestPermissionsResult(1337, new String[0], new int[0]);

        assertTrue(UniNavActivity.isPermisionsGranted());
        // Once granted, the raw triple_beep resource is copied byte for byte into the public
        // ringtones folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "triple_beep.wav");
        try (InputStream raw = app.getResources().openRawResource(R.raw.triple_beep))
        {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void deniedPermissionsOfferSettingsOrFinish()
    {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        UniNavActivity activity = Robolectric.buildActivity(UniNavActivity.class).setup().get();
        activity.onRequestPermissionsResult(1337, new String[0], new int[0]);
        assertFalse(UniNavActivity.isPermisionsGranted());

        // The positive button opens the app-details settings for this package.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.belrinix.uninav.plotter", settings.getDataString());

        // A second denied result shows the dialog again, and its negative button finishes the
        // activity.
        activity.onRequestPermissionsResult(1337, new String[0], new int[0]);
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outdatedPlayServicesAskForUpdate()
    {
        // Version 10199999 is outdated, so create shows the information dialog.
        installPlayServices(10199999);
        Intent webPage = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(webPage, new android.content.pm.ResolveInfo());
        UniNavActivity activity = Robolectric.buildActivity(UniNavActivity.class).create().get();

        assertEquals("Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With unresolvable starts now failing, the positive button lands on the store web page
        // that was made resolvable, and the flag stays on.
        shadowOf(app).checkActivities(true);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(webPage.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(UniNavActivity.isGooglePlayServicesEnabled());

        // Each resume repeats the check. The negative button turns the flag off.
        activity.onResume();
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(UniNavActivity.isGooglePlayServicesEnabled());

        // Cancelling the dialog also turns the flag off.
        UniNavActivity.setGooglePlayServicesEnabled(true);
        activity.onResume();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UniNavActivity.isGooglePlayServicesEnabled());

        // Version 10200000 passes the check, so resume turns the flag on.
        installPlayServices(10200000);
        activity.onResume();
        assertTrue(UniNavActivity.isGooglePlayServicesEnabled());
    }

    @Test
    public void alarmIsInsistentAndWarningAlertsOnce()
    {
        Robolectric.buildActivity(UniNavActivity.class).setup();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // An alarm posts id 777 on the alarms channel, whose sound is the raw triple_beep
        // resource, and is insistent.
        UniNavActivity.publishAlarmNotification("Anchor drag", true);
        Notification alarm = shadowOf(manager).getNotification(777);
        assertEquals("iSailor Alarms", alarm.getChannelId());
        assertEquals("Anchor drag", shadowOf(alarm).getContentText());
        assertEquals(Uri.parse("android.resource://com.belrinix.uninav.plotter/raw/triple_beep"),
                manager.getNotificationChannel("iSailor Alarms").getSound());
        assertTrue((alarm.flags & Notification.FLAG_INSISTENT) != 0);

        // A warning replaces it under the same id, is not insistent and alerts only once.
        UniNavActivity.publishAlarmNotification("Low accuracy", false);
        Notification warning = shadowOf(manager).getNotification(777);
        assertEquals(0, warning.flags & Notification.FLAG_INSISTENT);
        assertTrue((warning.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void stopHandsNavigationToBackgroundServiceWhenEngineAsks()
    {
        // With background mode and internal GPS on, stopping the activity starts NavigationService
        // with the pushed extras.
        ShadowJavaNativeFunctionsClass.backgroundModeEnabled = true;
        ShadowJavaNativeFunctionsClass.internalGPSUsed = true;
        ActivityController<UniNavActivity> controller = Robolectric.buildActivity(UniNavActivity.class).setup();
        UniNavActivity.pushExtraBoolForBackgroundService("com.belrinix.isailor.IsAlarmsEnabled", true);
        UniNavActivity.pushExtraDoubleArrForBackgroundService("com.belrinix.isailor.RouteLatArr", new double[0]);
        UniNavActivity.pushExtraStringArrForBackgroundService("com.belrinix.isailor.RouteWPNameArr", null);
        controller.pause().stop();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NavigationService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.belrinix.isailor.IsAlarmsEnabled", false));
        // An empty double array and a null string array are not added as extras.
        assertFalse(started.hasExtra("com.belrinix.isailor.RouteLatArr"));
        assertFalse(started.hasExtra("com.belrinix.isailor.RouteWPNameArr"));
        // The service goes to the foreground with the shared fg_notification.
        NavigationService service = Robolectric.buildService(NavigationService.class, started).create().get();
        assertSame(NavigationService.fg_notification, shadowOf(service).getLastForegroundNotification());

        UniNavActivity.publishAlarmNotification("Anchor drag", true);
        // Restarting the activity stops the service and cancels notification 777.
        controller.restart();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777));

        // With internal GPS off, stopping starts no service, and destroy still stops the service.
        ShadowJavaNativeFunctionsClass.internalGPSUsed = false;
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
        controller.destroy();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }
}
