/*
 * Qt-hosted Android activity that connects the native app to platform services: it asks for
 * runtime permissions, checks the installed Google Play Services version, and turns ACTION_VIEW
 * intents for KML, KMZ and GPX files into paths for the native side. onCreate stores the path from
 * the launch intent for getStoredIntentUri, while onNewIntent forwards later paths at once. Static
 * fields set in onCreate (context, notification manager, service intent) back the static methods
 * that native code calls. The pushExtra methods fill the NavigationService intent, onStop starts
 * that service in background mode, and onRestart and onDestroy stop it.
 */
package com.belrinix.uninav.bindings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.belrinix.uninav.android.JavaNativeFunctionsClass;
import com.belrinix.uninav.android.NavigationService;
import com.belrinix.uninav.plotter.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class UniNavActivity extends QtActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /* For logger */
    public static final String                          TAG = "iSailor";

    /**
     * Compared with PackageInfo.versionCode of the Play Services package in checkPlayServices; a
     * lower installed code triggers the update dialog.
     */
    private static final int                            VALID_GOOGLE_PLAY_SERVICES_VERSION = 10200000;

    /* For Location Services (API 23) */
    private static final int                            LOCATION_REQUEST = 1337;
    /**
     * Requested together under LOCATION_REQUEST in onCreate; hasAllPermissions checks the same
     * three by name, so the two lists must change together.
     */
    private static final String[]                       DANGEROUS_PERMS = new String[] {
                                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        Manifest.permission.READ_PHONE_STATE };
    /**
     * Set only by onCreate from the launch intent and read through getStoredIntentUri; stays null
     * when there was no ACTION_VIEW data or the copy to cache failed.
     */
    static String                                       m_storedIntentUri = null;
    /**
     * Set in onCreate when a permission is missing and cleared when the request result arrives.
     */
    private static boolean                              isPermissionDialogOpened = false;

    /* For status notifications */
    private static final int                            ALARM_NOTIFICATION_ID = 777;
    /**
     * Used only when the alarm channel is first created; on Android 8+ an existing channel keeps
     * its importance and sound, so changing these values does not affect installs that already
     * created it.
     */
    private static final int                            ALARM_NOTIFICATION_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
    private static final String                         ALARM_NOTIFICATION_CHANNEL_ID = "iSailor Alarms";
    private static final String                         ALARM_NOTIFICATION_CHANNEL_NAME = "iSailor Alarms Channel";
    private static final String                         ALARM_NOTIFICATION_CHANNEL_DESC = "iSailor Alarms and Warnings Notifications Channel";
    private static final String                         FG_NOTIFICATION_CHANNEL_ID = "iSailor Background";
    private static final String                         FG_NOTIFICATION_CHANNEL_NAME = "iSailor Background Tracking";

    static final String                                 KML_MIMETYPE = "application/vnd.google-earth.kml+xml";
    static final String                                 KMZ_MIMETYPE = "application/vnd.google-earth.kmz";
    static final String                                 GPX_MIMETYPE = "application/gpx+xml";

    /**
     * These three statics are assigned in onCreate; publishAlarmNotification dereferences
     * staticContext and notificationManager without a null check, so it must not run before
     * onCreate.
     */
    static Context                                      staticContext = null;
    static NotificationManager                          notificationManager = null;
    static Intent                                       navigationIntent = null;
    /**
     * Written by checkPlayServices, the update dialog's buttons and its cancel listener; read
     * through isGooglePlayServicesEnabled.
     */
    private static boolean                              googlePlayServicesEnabled = false;
    private static boolean                              permissionsGranted = false;
    /**
     * Kept so that checks from both onCreate and onResume reuse the dialog that is already showing
     * instead of stacking a second one.
     */
    private AlertDialog                                 playServicesDialog = null;

    /**
     * Implemented in native code; onNewIntent passes it the file path or URI string of a viewed
     * document, which may be null when the content copy failed.
     */
    public static native void forwardIntent(String intentUri);

    /**
     * Holds the last result: true before Android 6, otherwise the outcome of the permission
     * request or the settings button.
     */
    public static boolean isPermisionsGranted() { return permissionsGranted; }

    // Android Notifications need to push native messages using the following static function
    public static void publishAlarmNotification(String message, boolean isAlarm)
    {
        // The packaged raw sound, used as the alarm channel sound on Android 8+ and as the
        // per-notification sound on older releases.
        Uri defaultRingtoneUri = Uri.parse("android.resource://com.belrinix.uninav.plotter/raw/triple_beep");

        String titleStr;
        if (isAlarm)
            titleStr = "iSailor Alarm Notification";
        else
            titleStr = "iSailor Warning Notification";

        String tickerStr;
        if (isAlarm)
            tickerStr = "New alarm is set!";
        else
            tickerStr = "New warning is set!";

        // Create an intent with flags to prevent opening a new activity after tapping on notification
        Intent notificationIntent = new Intent(staticContext, UniNavActivity.class);
        notificationIntent.setPackage(UniNavActivity.class.getPackage().getName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Use pending intent to open existing activity
        PendingIntent contentIntent = PendingIntent.getActivity(staticContext, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder;

        // On Android 8+ the channel is looked up first and built only when absent, with alarm
        // usage attributes so the sound plays on the alarm stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = notificationManager.getNotificationChannel(ALARM_NOTIFICATION_CHANNEL_ID);
            if (channel == null)
            {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                channel = new NotificationChannel(ALARM_NOTIFICATION_CHANNEL_ID,
                            ALARM_NOTIFICATION_CHANNEL_NAME, ALARM_NOTIFICATION_IMPORTANCE);
                channel.setDescription(ALARM_NOTIFICATION_CHANNEL_DESC);
                channel.setSound(defaultRingtoneUri, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }

            notificationBuilder = new NotificationCompat.Builder(staticContext, ALARM_NOTIFICATION_CHANNEL_ID);
            notificationBuilder
                .setContentTitle(titleStr)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher_trans)
                .setLargeIcon(BitmapFactory.decodeResource(staticContext.getResources(), R.drawable.ic_launcher))
                .setContentIntent(contentIntent)
                .setTicker(tickerStr)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationBuilder.setSound(defaultRingtoneUri);
        }
        else
        {
            notificationBuilder = new NotificationCompat.Builder(staticContext);
            notificationBuilder
                .setContentTitle(titleStr)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher_trans)
                .setLargeIcon(BitmapFactory.decodeResource(staticContext.getResources(), R.drawable.ic_launcher))
                .setContentIntent(contentIntent)
                .setTicker(tickerStr)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSound(defaultRingtoneUri);
        }

        // FLAG_INSISTENT repeats the sound until the user opens or dismisses an alarm, while a
        // warning sounds once; both share ALARM_NOTIFICATION_ID, so each new call replaces the
        // previous notification and onRestart clears it.
        Notification notification = notificationBuilder.build();
        if (isAlarm)
            notification.flags |= Notification.FLAG_INSISTENT;
        else
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        notificationManager.notify(ALARM_NOTIFICATION_ID, notification);
    }

    // Android Background Service need to pass additional parameters by using the following static functions
    public static void pushExtraIntForBackgroundService(String tag, int extra)
    {
        // Extras accumulate on the single service intent and are delivered when onStop starts the
        // service; if onCreate has not run yet, the value is silently dropped.
        if (navigationIntent != null)
            navigationIntent.putExtra(tag, extra);
    }

    public static void pushExtraLongForBackgroundService(String tag, long extra)
    {
        if (navigationIntent != null)
            navigationIntent.putExtra(tag, extra);
    }

    public static void pushExtraBoolForBackgroundService(String tag, boolean extra)
    {
        if (navigationIntent != null)
            navigationIntent.putExtra(tag, extra);
    }

    public static void pushExtraDoubleForBackgroundService(String tag, double extra)
    {
        if (navigationIntent != null)
            navigationIntent.putExtra(tag, extra);
    }

    public static void pushExtraStringForBackgroundService(String tag, String extra)
    {
        if (navigationIntent != null)
            navigationIntent.putExtra(tag, extra);
    }

    public static void pushExtraDoubleArrForBackgroundService(String tag, double [] extra)
    {
        // An empty double array is skipped, so any earlier value under the same tag stays in the
        // intent; an empty string array, by contrast, is stored.
        if (extra != null && extra.length != 0 && navigationIntent != null)
            navigationIntent.putExtra(tag, extra);
    }

    public static void pushExtraStringArrForBackgroundService(String tag, String [] extra)
    {
        if (extra != null && navigationIntent != null)
            navigationIntent.putExtra(tag, extra);
    }

    /**
     * Delegates straight to the static method of NavigationService.
     */
    public static void cancelGPSFailTimer()
    {
        NavigationService.cancelGPSFailTimer();
    }

    public static boolean isGooglePlayServicesEnabled()
    {
        return googlePlayServicesEnabled;
    }

    // returns the android status bar height
    public static int getStatusBarHeight(Context context)
    {
        // The system dimension is used when present; otherwise 24 dp (Android 6+) or 25 dp is
        // scaled and rounded up, e.g. 24 × 2.75 = 66 px, or 25 × 1.5 = 37.5 → 38 px.
        int result = 0;

        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        // Fall back to a default height when the resource is not found
        if (resourceId > 0)
            result = res.getDimensionPixelSize(resourceId);
        else
            result = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * res.getDisplayMetrics().density);
        return result;
    }

    private String saveToTempFile(Intent intent)
    {
        String path = null;
        if(intent == null)
            return path;

        Uri fileUri = intent.getData();
        if(fileUri == null)
            return path;

        String mimeType = intent.getType();
        String ext = null;
        if(KML_MIMETYPE.equals(mimeType))
            ext = ".kml";
        else if (KMZ_MIMETYPE.equals(mimeType))
            ext = ".kmz";
        else if (GPX_MIMETYPE.equals(mimeType))
            ext = ".gpx";

        if(ext == null)
        {
            android.util.Log.e(TAG, "Wrong mime type, aborting - " + mimeType);
            return path;
        }

        try
        {
            ContentResolver cr = getContentResolver();
            // The descriptor is opened only to learn a length hint for the buffer and is closed
            // before the real read.
            AssetFileDescriptor fdesc = cr.openAssetFileDescriptor(fileUri, "r");
            long size = fdesc.getLength();
            fdesc.close();
            // The length may be unknown (-1), and one read may give fewer bytes, so read to the end
            ByteArrayOutputStream filedata = new ByteArrayOutputStream(size > 0 ? (int)size : 8192);

            InputStream is = cr.openInputStream(fileUri);
            if (is == null)
            {
                android.util.Log.e(TAG, "Can't open intent input stream");
                return null;
            }
            try
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = is.read(buffer)) != -1; )
                    filedata.write(buffer, 0, n);
            }
            finally
            {
                is.close();
            }

            // create temp file
            File tmpFile = File.createTempFile("export", ext, getCacheDir());
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try
            {
                filedata.writeTo(fos);
            }
            finally
            {
                fos.close();
            }
            path =  "file://" + tmpFile.getAbsolutePath();
         }
         catch( FileNotFoundException ex )
         {
            android.util.Log.e(TAG, "FileNotFoundException!");
         }
         catch( IOException ex2 )
         {
            android.util.Log.e(TAG, "IOException!");
         }
         return path;
    }

    /**
     * Non-VIEW intents go to QtActivity unchanged; a VIEW intent with no data is dropped without
     * reaching the superclass. Unlike onCreate, which only stores the path, this pushes it to
     * native code at once.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if(!Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            super.onNewIntent(intent);
        }
        else
        {
            Uri uri = intent.getData();
            if(uri != null)
            {
                String path;
                if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                    // For content:// scheme
                    // Copy whole KML/KMZ to the temporary storage
                    path = saveToTempFile(intent);
                else
                    path = intent.getData().toString();

                android.util.Log.i(TAG, "ACTION_VIEW intent incoming - " + path);
                forwardIntent(path);
            }
        }
    }

    /**
     * The settings button opens this app's details page in a new task and sets permissionsGranted
     * before the user has changed anything; "Later" finishes the activity.
     */
    private void showPermissionDeniedDialog()
    {
        new AlertDialog.Builder(this)
                .setTitle("iSailor requires additional permissions for correct operation")
                .setMessage("You must accept them in Settings->Apps->iSailor->Permissions")
                .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        permissionsGranted = true;
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UniNavActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * checkSelfPermission exists from API 23; callers in this class reach it only on Android 6+,
     * from onCreate's branch or after requestPermissions.
     */
    private boolean hasPermission(String permission)
    {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks the same three permissions as DANGEROUS_PERMS; all must be granted for true.
     */
    public boolean hasAllPermissions()
    {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Copies the packaged beep into the public Ringtones folder once, skipping the work when the
     * file exists, then asks the media scanner to index it so it shows up as a selectable sound.
     */
    private void copyNotificationRingtoneToExternalStorage()
    {
        android.util.Log.i(TAG, "copyNotificationRingtoneToExternalStorage");
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        File file = new File(path, "triple_beep.wav");

        if (!file.exists())
        {
            try
            {
                android.util.Log.i(TAG, "path.mkdirs()");
                path.mkdirs();
                Uri soundUri = Uri.parse("android.resource://com.belrinix.uninav.plotter/raw/triple_beep");
                InputStream in = getContentResolver().openInputStream(soundUri);
                OutputStream out = new FileOutputStream(file);

                try
                {
                    byte[] buffer = new byte[in.available()];
                    in.read(buffer);
                    out.write(buffer);
                }
                finally
                {
                    in.close();
                    out.close();
                }

                // The scan runs asynchronously; the listener only logs the indexed path and the
                // resulting media URI.
                MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener()
                        {
                            public void onScanCompleted(String path, Uri uri)
                            {
                                android.util.Log.i("ExternalStorage", "Scanned " + path + ":");
                                android.util.Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                android.util.Log.i(TAG, "MediaScannerConnection");
            }
            catch (java.io.IOException e)
            {
                android.util.Log.e(TAG, "Can't access to ringtone directory");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only LOCATION_REQUEST is handled; the grant arrays are ignored and the permissions are
        // queried again, so a partial grant still counts as denied.
        switch (requestCode)
        {
            case LOCATION_REQUEST:
                permissionsGranted = hasAllPermissions();
                if (permissionsGranted)
                {
                    android.util.Log.i(TAG, "Permissions are granted");
                    // Strictly greater than O, so the ringtone copy runs on Android 8.1 and later
                    // but not on 8.0 or below.
                    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
                        copyNotificationRingtoneToExternalStorage();
                }
                else
                {
                    android.util.Log.e(TAG, "Permissions are denied");
                    showPermissionDeniedDialog();
                }
                isPermissionDialogOpened = false;
                break;
            default:
                // unknown
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Permissions are requested on every Android 6+ start, even when all are granted; the
        // callback then sets permissionsGranted. Before Android 6 they come from install time.
        super.onCreate(savedInstanceState);

        // Request permissions
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // before Android 6
            permissionsGranted = true;
        }
        else
        {
            // since Android 6
            if (!hasAllPermissions())
            {
                if (!isPermissionDialogOpened)
                    isPermissionDialogOpened = true;
            }
            requestPermissions(DANGEROUS_PERMS, LOCATION_REQUEST);
        }

        checkPlayServices(true /*askToUpdateIfNeeded*/);

        // Assigned after the permission request and Play Services check; static callers such as
        // publishAlarmNotification and the pushExtra methods depend on these values.
        staticContext = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = getIntent();
        navigationIntent = new Intent (this, NavigationService.class);

        // The background channel is created on each start; recreating an existing ID does not
        // duplicate it. The built notification is handed to NavigationService through its static
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(FG_NOTIFICATION_CHANNEL_ID,
                    FG_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            Notification fgNotification = new NotificationCompat.Builder(staticContext, FG_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_trans)
                    .setLargeIcon(BitmapFactory.decodeResource(staticContext.getResources(), R.drawable.ic_launcher))
                    .setContentTitle(FG_NOTIFICATION_CHANNEL_NAME)
                    .setContentText(FG_NOTIFICATION_CHANNEL_NAME + " is ON")
                    .build();
            NavigationService.fg_notification = fgNotification;
        }

        // A launcher start has an action with no data and logs the data error; only an ACTION_VIEW
        // with data stores a path.
        if(intent.getAction() == null)
        {
            android.util.Log.e(TAG, "Intent.getAction() is null");
        }
        else
        {
            Uri uri = intent.getData();
            if(uri == null)
                android.util.Log.e(TAG, "ACTION_VIEW intent Uri is incorrect!");
            else
            {
                if(!intent.getAction().equals(Intent.ACTION_VIEW))
                    android.util.Log.e(TAG, "Not ACTION_VIEW Intent!");
                else
                {
                    // For content:// scheme
                    if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                        // Copy whole KML/KMZ to the temporary storage
                        m_storedIntentUri = saveToTempFile(intent);
                    else
                        // For other schemes keep the Uri as is
                        m_storedIntentUri = intent.getData().toString();

                    android.util.Log.i(TAG, "Storing ACTION_VIEW intent Uri - " + m_storedIntentUri);
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        // Returning after onStop stops the background service started there and removes any
        // pending alarm notification.
        stopService(navigationIntent);
        notificationManager.cancel(ALARM_NOTIFICATION_ID);
        super.onRestart();
    }

    @Override
    protected void onStop()
    {
      // Both flags come from native code; the service is started only when background mode is on
      // and the internal GPS is the source.
      if(JavaNativeFunctionsClass.isBackgroundModeEnable() && JavaNativeFunctionsClass.isInternalGPSUsed())
      {
          // From Android 8, a background app must use startForegroundService, and the started
          // service must then go to the foreground within the system's time limit.
          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
              startForegroundService(navigationIntent);
          else
            startService(navigationIntent);
      }
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        checkPlayServices(true /*askToUpdateIfNeeded*/);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the service on teardown so it does not outlive the activity.
        stopService(navigationIntent);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            getWindow().getDecorView().setSystemUiVisibility(8);
        }
    }

    /**
     * Does not clear the stored value, so every call returns the same launch path.
     */
    public static String getStoredIntentUri()
    {
        android.util.Log.i(TAG, "Retrieve stored ACTION_VIEW intent Uri");
        return m_storedIntentUri;
    }

    /** Check the device for a suitable Google Play Services APK. */
    private boolean checkPlayServices(boolean askToUpdateIfNeeded)
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            if(pInfo.versionCode < VALID_GOOGLE_PLAY_SERVICES_VERSION)
            {
                if (askToUpdateIfNeeded)
                {
                    // onCreate and onResume both ask, so keep to the dialog that is still open
                    if (playServicesDialog != null && playServicesDialog.isShowing())
                        return true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("This application needs newer version of the Google Play Services. Device restart may be required in order for the changies to take effect.");
                    builder.setTitle("Information");
                    builder.setPositiveButton("OK", GooglePlayServicesClickListener);
                    builder.setNegativeButton("Cancel", GooglePlayServicesClickListener);
                    // Back or a tap outside the dialog counts as refusing the update.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            setGooglePlayServicesEnabled(false);
                        }
                    });
                    playServicesDialog = builder.create();
                    playServicesDialog.show();
                }
                else
                    return false;
            }
            else
            {
                setGooglePlayServicesEnabled(true);
            }
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            android.util.Log.e(TAG, "Google Play Services not found");
            setGooglePlayServicesEnabled(false);
        }
        return false;
    }

    /**
     * OK opens the Play Services store page and marks services enabled as soon as the store opens,
     * not after the update; Cancel marks them disabled.
     */
    DialogInterface.OnClickListener GooglePlayServicesClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
                try
                {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    startActivity(marketIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // in case Google Market app is unavailable
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.google.android.gms"));
                    startActivity(marketIntent);
                }
                setGooglePlayServicesEnabled(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                setGooglePlayServicesEnabled(false);
                break;
            }
        }
    };

    /**
     * Single writer for googlePlayServicesEnabled, used by the checker, the dialog buttons and the
     * cancel listener.
     */
    static void setGooglePlayServicesEnabled(boolean isEnabled) { googlePlayServicesEnabled = isEnabled; }

    /**
     * Builds an ACTION_SEND limited to mail apps by the message/rfc822 type and shows a chooser; a
     * missing handler is only logged.
     */
    public static void sendEmail(Activity context, String email, String subject, String message, String attachmentPath)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        // A null or empty attachmentPath sends the mail without EXTRA_STREAM.
        if (attachmentPath != null && attachmentPath.length() > 0)
        {
            Uri uri = Uri.parse("file://" + attachmentPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                File fileResource = new File(attachmentPath);
                try {
                    uri = FileProvider.getUriForFile(context, "com.belrinix.isailor.file.provider", fileResource);
                }
                catch(IllegalArgumentException ex) {
                 android.util.Log.e(TAG, "IllegalArgumentException - sendEmail: " + ex.toString());
                }
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            context.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
        }
        catch (android.content.ActivityNotFoundException ex2)
        {
            android.util.Log.e(TAG, "ActivityNotFoundException - sendEmail: " + ex2.toString());
        }
    }
}
