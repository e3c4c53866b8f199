// Stand-in for Qt for Android's activity base, which comes with Qt's Android runtime (the host program
// that loads the app's native library). No registry serves it; here it is a plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
