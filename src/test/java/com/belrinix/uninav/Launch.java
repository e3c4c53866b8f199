package com.belrinix.uninav;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.belrinix.uninav.bindings.UniNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: builds the activity of the manifest's launcher entry, from an ACTION_VIEW
 * intent of -Duri when that is given, takes it through create, start and resume, and prints the
 * stored intent Uri.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        ComponentName component = new ComponentName(entry.packageName, entry.name);
        String uri = System.getProperty("uri");
        Intent intent = uri == null ? launcher : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setComponent(component);
        Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(UniNavActivity.class), intent)
                .create().start().resume();
        System.out.println("getStoredIntentUri() = " + UniNavActivity.getStoredIntentUri());
    }
}
