// Stand-in for the app's native (Qt/C++) library's side of UniNavActivity: a Robolectric shadow that
// runs in place of the native forwardIntent. It records the files the engine was asked to open.
package com.belrinix.uninav.engine;

import com.belrinix.uninav.bindings.UniNavActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(UniNavActivity.class)
public class ShadowUniNavActivity extends ShadowActivity
{
    public static final List<String> openedFiles = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void forwardIntent(String intentUri)
    {
        openedFiles.add(intentUri);
    }
}
