/*
 * Robolectric tests of the static helpers that NavAndroidActivity and UniNavActivity offer the
 * engine and the UI: engine threads, the Thrift HTTP client, mail and share intents, outside
 * links, device facts, window flags, toasts, progress dialogs and date and time formats. Each test
 * works against the one UniNavActivity that the field initializer brings through setup(). Results
 * are read back from Robolectric: started intents from the activity, toasts and dialogs from their
 * static trackers, and installed packages and resolvable intents from the package manager. The
 * engine-thread test also reads the running and finished sets kept in
 * ShadowJavaNativeFunctionsClass.
 */
package com.belrinix.uninav.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.belrinix.uninav.bindings.UniNavActivity;
import com.belrinix.uninav.engine.ShadowJavaNativeFunctionsClass;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavAndroidActivityTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built through setup(), so create, start and resume have run. JUnit makes a new test object
     * for each test, so each test gets its own activity.
     */
    private final UniNavActivity activity = Robolectric.buildActivity(UniNavActivity.class).setup().get();

    /**
     * Takes the oldest intent the activity started that no earlier call has taken, so successive
     * calls check successive links or choosers in the order they were started.
     */
    private Intent nextStarted()
    {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Makes an ACTION_VIEW for this exact Uri resolvable. This only matters once
     * checkActivities(true) makes starting an unresolvable intent throw.
     */
    private void resolvable(String uri)
    {
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
    }

    /**
     * Installs a package with this version code, or reinstalls over it, so later calls see the
     * newest code.
     */
    private void install(String packageName, int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void engineThreadRunsOnceUntilInterrupted() throws Exception
    {
        // Thread 42 starts once; a second start while it is still running returns false.
        assertTrue(NavAndroidActivity.startJavaThread(42));
        assertFalse(NavAndroidActivity.startJavaThread(42));
        // A timed join of 50 returns true although the thread has not finished. So true tells that
        // the id is known, not that the thread ended.
        assertTrue(NavAndroidActivity.joinJavaThread(42, 50));
        assertFalse(ShadowJavaNativeFunctionsClass.finishedThreads.contains(42L));

        // Only after the interrupt does the untimed join find the thread in finishedThreads and
        // gone from runningThreads.
        assertTrue(NavAndroidActivity.interruptJavaThread(42));
        assertTrue(NavAndroidActivity.joinJavaThread(42));
        assertTrue(ShadowJavaNativeFunctionsClass.finishedThreads.contains(42L));
        assertFalse(ShadowJavaNativeFunctionsClass.runningThreads.contains(42L));

        // Id 7 was never started, so both join and interrupt return false.
        assertFalse(NavAndroidActivity.joinJavaThread(7));
        assertFalse(NavAndroidActivity.interruptJavaThread(7));
    }

    @Test
    public void thriftClientPostsToUrlAndReadsAnswer() throws Exception
    {
        AtomicReference<String> path = new AtomicReference<String>();
        // Port 0 lets the system pick a free port. The handler records the request path and
        // answers "pong:" followed by the request body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            byte[] answer = ("pong:" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try
        {
            // The client POSTs its written bytes to the URL's path. The 9 bytes read are the 5 of
            // the prefix plus the 4 of "ping".
            CustomHttpClient client = NavAndroidActivity.connectClient("http://127.0.0.1:" + server.getAddress().getPort() + "/thrift");
            client.open();
            client.write("ping".getBytes());
            client.flush();
            byte[] answer = new byte[9];
            client.readAll(answer, 0, 9);
            assertEquals("pong:ping", new String(answer));
            assertEquals("/thrift", path.get());
        }
        finally
        {
            server.stop(0);
        }
        // A string that is no URL makes connectClient return null rather than throw.
        assertNull(NavAndroidActivity.connectClient("no url"));
    }

    @Test
    public void emailAttachesFileThroughFileProvider() throws Exception
    {
        // The file lies in external storage, so the attachment comes out as a file-provider
        // content Uri under the external path, with the file name kept.
        File log = new File(Environment.getExternalStorageDirectory(), "log.txt");
        Files.write(log.toPath(), "log".getBytes());
        UniNavActivity.sendEmail(activity, "crew@example.com", "Log", "See attached", log.getPath());

        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, so the mail fields are read
        // from that inner intent.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "crew@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.belrinix.isailor.file.provider/external/log.txt", attachment.toString());
    }

    @Test
    public void shareOffersOtherViewersOnly() throws Exception
    {
        String kml = "application/vnd.google-earth.kml+xml";
        // No activity handles the KML type yet, so shareFile shows a toast and starts nothing.
        NavAndroidActivity.shareFile(activity, "/sdcard/route.kml", kml);
        assertEquals("No app found", ShadowToast.getTextOfLatestToast());

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer");
        // Registers another app's activity whose filter views the KML type.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(kml);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        NavAndroidActivity.shareFile(activity, "/sdcard/route.kml", kml);

        // The chooser's target names the viewer's package and carries a file Uri of the shared
        // path. No extra initial intents are offered.
        Intent chooser = nextStarted();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.viewer", target.getPackage());
        assertEquals(Uri.fromFile(new File("/sdcard/route.kml")), target.getData());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void linksOpenCodedAddressesWithFallbacks()
    {
        String page = "https://www.facebook.com/ExampleVendor.Navigator/";
        // Without the app installed, the plain web page opens.
        NavAndroidActivity.joinFacebook(activity);
        assertEquals(page, nextStarted().getDataString());
        // At version 3002850 the link wraps the page in the facewebmodal form. At 3002849 it uses
        // the page-id form, so the switch lies between these two codes.
        install("com.facebook.katana", 3002850);
        NavAndroidActivity.joinFacebook(activity);
        assertEquals("fb://facewebmodal/f?href=" + page, nextStarted().getDataString());
        install("com.facebook.katana", 3002849);
        NavAndroidActivity.joinFacebook(activity);
        assertEquals("fb://page/ExampleVendor.Navigator/", nextStarted().getDataString());

        NavAndroidActivity.followRegistrationLink(activity);
        assertEquals("http://eepurl.com/exampleList", nextStarted().getDataString());
        NavAndroidActivity.rateAppInGooglePlay(activity, "com.example.app");
        assertEquals("market://details?id=com.example.app", nextStarted().getDataString());

        // From here, starting an intent that no activity resolves throws
        // ActivityNotFoundException. Only the web page and the web store page are made resolvable,
        // so both calls end on web addresses, although version 3002849 is still installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        resolvable(page);
        resolvable("http://play.google.com/store/apps/details?id=com.example.app");
        NavAndroidActivity.joinFacebook(activity);
        assertEquals(page, nextStarted().getDataString());
        NavAndroidActivity.rateAppInGooglePlay(activity, "com.example.app");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.app", nextStarted().getDataString());
    }

    @Test
    public void deviceFacts() throws Exception
    {
        // The device id is 32 lowercase hex digits.
        assertTrue(NavAndroidActivity.getDeviceId(activity).matches("[0-9a-f]{32}"));
        // The manufacturer is capitalized and put before the model. When the model already begins
        // with the manufacturer name, the name is not repeated and only its first letter is
        // raised.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900");
        assertEquals("Samsung SM-G900", NavAndroidActivity.getDeviceName());
        ShadowBuild.setModel("samsung Yoga");
        assertEquals("Samsung Yoga", NavAndroidActivity.getDeviceName());
        assertEquals(1, NavAndroidActivity.IsDialogTitlesDisabled(activity));
        // 0x1A2B becomes eight lowercase hex digits, zero-padded, split into two blocks of four by
        // a dash.
        assertEquals("0000-1a2b", NavAndroidActivity.getStringIntegerHexBlocks(0x1A2B));
        assertEquals(0, NavAndroidActivity.IsRootedDevice(activity));
        // The height must equal the platform's status_bar_height dimension.
        int statusBar = app.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(app.getResources().getDimensionPixelSize(statusBar), UniNavActivity.getStatusBarHeight(activity));

        // Online with the default active network; offline once the active network is null.
        assertEquals(1, NavAndroidActivity.isOnline(activity));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, NavAndroidActivity.isOnline(activity));
        // Location counts as enabled from LOCATION_PROVIDERS_ALLOWED: "gps" gives 1, an empty list
        // gives 0.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        assertEquals(1, NavAndroidActivity.isLocationEnabled(activity));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        assertEquals(0, NavAndroidActivity.isLocationEnabled(activity));

        // The default configuration is no tablet, yet it counts as a cheap tablet.
        assertEquals(0, NavAndroidActivity.IsTabletDevice(activity));
        assertEquals(1, NavAndroidActivity.IsCheapTablet(activity));
        // New qualifiers reach only activities built afterwards, hence a second activity. An
        // xlarge landscape mdpi screen of 1280 by 800 dp is a tablet and not a cheap one.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
        UniNavActivity tablet = Robolectric.buildActivity(UniNavActivity.class).setup().get();
        assertEquals(1, NavAndroidActivity.IsTabletDevice(tablet));
        assertEquals(0, NavAndroidActivity.IsCheapTablet(tablet));
    }

    @Test
    public void windowAndFeedback() throws Exception
    {
        NavAndroidActivity.disableSleep(activity);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        NavAndroidActivity.forcePortraitOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Each call toggles the window height: first to the decor height minus 1, then back to
        // MATCH_PARENT, so two calls restore the layout.
        int height = activity.getWindow().getDecorView().getHeight();
        NavAndroidActivity.invalidateApplicationWindow(activity);
        assertEquals(height - 1, activity.getWindow().getAttributes().height);
        NavAndroidActivity.invalidateApplicationWindow(activity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().height);

        activity.onWindowFocusChanged(true);
        assertEquals(8, activity.getWindow().getDecorView().getSystemUiVisibility());

        NavAndroidActivity.showToastMessage(activity, "Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // The first show creates a visible ProgressDialog. A second show while that dialog exists
        // reuses it rather than making another.
        NavAndroidActivity.showProgressDialog(activity, "Loading charts");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        NavAndroidActivity.showProgressDialog(activity, "Again");
        assertSame(progress, ShadowDialog.getLatestDialog());
        NavAndroidActivity.hideProgressDialog(activity);
        assertFalse(progress.isShowing());

        // From an engine thread the hide comes before the UI thread has shown the dialog.
        Thread worker = new Thread(() -> {
            // Both calls run off the UI thread and only post work. Nothing happens until the main
            // looper is idled.
            NavAndroidActivity.showProgressDialog(activity, "Saving");
            NavAndroidActivity.hideProgressDialog(activity);
        });
        worker.start();
        worker.join();
        // The posted work runs in order and leaves a new dialog that is not showing, so the hide
        // still wins.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dateAndTimeInDeviceFormats()
    {
        // With the 24-hour setting, formatTime with seconds requested matches HH:mm:ss, and
        // formatDate matches the platform date format for this activity.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        long time = 1_700_000_000_000L;
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(time), NavAndroidActivity.formatDate(activity, time));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(time), NavAndroidActivity.formatTime(activity, time, true));
    }
}
