/*
 * Static helpers that a native navigation core calls on its Android host: device and build facts,
 * a hashed device identifier, opening links and file viewers, toasts and a progress dialog, window
 * relayout, and date and time formatting. UI work is posted with runOnUiThread so callers may run
 * on any thread. Worker threads are kept in a map keyed by a native object pointer.
 * startJavaThread must run first for a pointer, and the join and interrupt methods then look the
 * thread up there. The progress dialog, the relayout toggle, the cached formats and one shared
 * Date are static state shared by all callers.
 */
package com.belrinix.uninav.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * Every member except the constructor is static, and the constructor only stores the newest
 * instance in instance.
 */
public class NavAndroidActivity 
{
	
	public final static String TAG = "iSailor";

	private static NavAndroidActivity instance = null;

	/**
	 * At most one dialog is tracked: it is set inside a UI-thread task in showProgressDialog and
	 * cleared inside one in hideProgressDialog.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Parity of invalidateApplicationWindow calls: false means the next call shrinks the window,
	 * true means it restores it.
	 */
	private static boolean invalidateCalled = false;
	/**
	 * The two formats are built on first use and kept. currentDate is one Date shared by
	 * formatDate and formatTime, which set its time before each format.
	 */
	private static DateFormat dateFormat = null;
	private static SimpleDateFormat timeFormat = null;
	private static Date currentDate = null;

	/**
	 * Web address used both as the final fallback and inside the faceweb modal link.
	 */
	private static String fb_url = "https://www.facebook.com/ExampleVendor.Navigator/";


	public NavAndroidActivity()
	{
		instance = this;
		
	}

	public  static void disableSleep (Activity activity)
	{
	    	// Posted to the UI thread so the flag can be set from any caller thread.
	    	// FLAG_KEEP_SCREEN_ON holds only while this window is shown.
	    	activity.runOnUiThread(new Runnable()
	    	{
	    		@Override public void run ()
	    		{
	    			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    		}
	    	});
	}

    public static void forcePortraitOrientation (Activity activity)
    {
    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private static String getFacebookUrl (Context ctx)
    {
    	// Kept when the Facebook app is not installed, because NameNotFoundException is caught and
    	// ignored.
    	String result = fb_url;

    	PackageManager pm = ctx.getPackageManager();
    	try
    	{
    		PackageInfo packageInfo = pm.getPackageInfo("com.facebook.katana", 0);
    		// Newer Facebook app versions open pages through the faceweb modal link
    		if (packageInfo.versionCode >= 3002850)
    			result = "fb://facewebmodal/f?href=" + fb_url;
    		else
    			result = "fb://page/ExampleVendor.Navigator/";
    	}
    	catch(PackageManager.NameNotFoundException e)
    	{
    	}

    	return result;
    }

    public  static void joinFacebook (Activity activity)
    {
    	String url = getFacebookUrl(activity.getApplicationContext());
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	try 
    	{
    		activity.startActivity(intent);
    	}
    	catch (android.content.ActivityNotFoundException anfe)
    	{
    		Log.e (TAG, "ActivityNotFoundException - joinFacebook: " + anfe.toString());
    		try
    		{
    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fb_url));
    			activity.startActivity(i);
    		} 
    		catch (Exception e) 
    		{
    			Log.e (TAG, "Exception - joinFacebook: " + e.toString());
    		}
    	}
    }

    public  static void followRegistrationLink (Activity activity)
    {
    	String url = "http://eepurl.com/exampleList";
    	
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	try 
    	{
    		activity.startActivity(intent);
    	}
    	catch (android.content.ActivityNotFoundException anfe)
    	{
    		// With no app able to open the link, only a log line results.
    		Log.e (TAG, "ActivityNotFoundException - followRegistrationLink: " + anfe.toString());
    	}
    }

    public static void shareFile(Activity activity, String filePath, String mimeType)
    {
    	Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
    	File file = new File(filePath);
    	intent1.setDataAndType(Uri.fromFile(file), mimeType);

    	// One ACTION_VIEW intent is built per app that can open the file, leaving out this app's
    	// own package, so the chooser never offers this app back to itself.
    	final String _uninavPackName = activity.getApplicationContext().getPackageName();
    	//This part will just remove all Uninav packages from intent list
    	List<ResolveInfo> lri = activity.getPackageManager().queryIntentActivities(intent1, 0);
    	List<Intent> targetedSchareIntents = new ArrayList<Intent>();
    	for (ResolveInfo ri : lri) {
    		String packName = ri.activityInfo.packageName;
    		if (!_uninavPackName.equals(packName))
    		{
    			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.fromFile(file), mimeType);
    			intent.setPackage(packName);
    			targetedSchareIntents.add(intent);
    		}
    	}
    	if (targetedSchareIntents.size() > 0) 
    	{
    		//SOME Applications in list...
    		//Let's show them in dialog!
    		Intent chooserIntent = Intent.createChooser(targetedSchareIntents.remove(0), "Choose a client :");
    		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedSchareIntents.toArray(new Parcelable[] {}));
    		try 
    		{
    			activity.startActivity( chooserIntent );
    		} 
    		catch (android.content.ActivityNotFoundException ex)
    		{

    		}
    	} 
    	else 
    	{
    		// Reached when no app other than this one can view the given MIME type.
    		showToastMessage(activity, "No app found", false);

    	}    	
    }

    public static void rateAppInGooglePlay( Activity activity, String packageName )
    {
    	// The market: scheme needs a store app. Without one, the catch opens the same listing as a
    	// web page instead.
    	Uri uri = Uri.parse( "market://details?id=" + packageName ); 
    	Intent intent_go_to_market = new Intent( Intent.ACTION_VIEW, uri );
    	try
    	{
    		activity.startActivity( intent_go_to_market );
    	}
    	catch( android.content.ActivityNotFoundException anfe )
    	{
    		activity.startActivity( new Intent( Intent.ACTION_VIEW,
                    Uri.parse( "http://play.google.com/store/apps/details?id=" + packageName )));
    	}
    }


    public static String  getAndroidName()
    {

    	return(Build.VERSION.RELEASE);
    }

    public static String  getAndroidApiLevel()
    {
    	return(Build.VERSION.SDK_INT + "");
    }

    public static String getDeviceName()
    {
    	String manufacturer = Build.MANUFACTURER;
    	String model = Build.MODEL;
    	// startsWith is case-sensitive. Maker "maker" with model "maker M1" gives "Maker M1", and
    	// with model "M1" it gives "Maker M1" by joining the two.
    	if (model.startsWith(manufacturer)) {
    		return capitalize(model);
    	} else {
    		return capitalize(manufacturer) + " " + model;
    	}
    }

    public static String getDeviceType()
    {
    	return(Build.DEVICE);
    }

    public static String getBoard()
    {
    	return(Build.BOARD);
    }

    public static String getDisplay()
    {
    	return(Build.DISPLAY);
    }

    public static String getBrand()
    {
    	return(Build.BRAND);
    }

    /**
     * Returns an empty string for null or empty input, and otherwise upper-cases only the first
     * character, so "maker" becomes "Maker".
     */
    private static String capitalize(String s) 
    {
    	if (s == null || s.length() == 0) 
    	{
    		return "";
    	}
    	char first = s.charAt(0);
    	if (Character.isUpperCase(first)) 
    	{
    		return s;
    	} 
    	else 
    	{
    		return Character.toUpperCase(first) + s.substring(1);
    	}
    }   

    public static String getDeviceId(Activity activity) 
    {
    	String deviceIdMD5 = "";
    	Context ctx = activity.getApplicationContext();
    	// The identifier from getUniqueID is MD5-hashed here, and the raw identifier is returned
    	// only if MD5 is unavailable.
    	String deviceId = getUniqueID(ctx);
    	if (deviceId == null)
    	{
    		deviceId = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
    	}
    	try 
    	{
    		MessageDigest digester = MessageDigest.getInstance("MD5");
    		digester.reset();
    		digester.update(deviceId.getBytes());
    		// Signum 1 makes the 16-byte digest a non-negative number, so toString(16) has no
    		// minus sign.
    		BigInteger bigInt = new BigInteger(1,digester.digest());
    		deviceIdMD5 = bigInt.toString(16);
    		// BigInteger drops leading zero digits. A digest starting 0x0a prints as 31
    		// characters, and one '0' restores the full 32.
    		while(deviceIdMD5.length()<32)
    			deviceIdMD5 = "0"+deviceIdMD5;

    	}
    	catch (NoSuchAlgorithmException e) 
    	{
    		Log.e(TAG, "getDeviceId - no MD5 algorithm found");
    		deviceIdMD5 = deviceId;
    	}
    	return deviceIdMD5;
    }

    /**
     * Returns false and starts nothing when the pointer is already a key. No method here removes
     * keys, so each pointer can be started only once.
     */
    public static boolean startJavaThread(final long nMainObjectPtr)
    {
    	boolean bResult = false;
    	Log.i(TAG, "start JVM-based thread");
    	Thread t = null;
    	synchronized (threads) {
    		if (!threads.containsKey(nMainObjectPtr))
    		{
    			bResult = true;
    			// Reserved in the same lock as the check, so a second start for it returns false.
    			threads.put(nMainObjectPtr, null);
    		}
    		else
    			return bResult;
    	}
    	t = new Thread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			JavaNativeFunctionsClass.doStartJavaThread(nMainObjectPtr);
    		}
    	}
    			);
    	// The thread starts before it is registered. A join or interrupt made in between finds no
    	// thread yet and returns false.
    	t.start();
    	synchronized (threads)
    	{
    		threads.put(nMainObjectPtr, t);
    	}
    	return bResult;
    }
    /**
     * Blocks until the thread for this pointer ends. Returns false when no thread is stored, which
     * includes the null placeholder, or when the waiting thread is interrupted, since the catch
     * swallows InterruptedException.
     */
    public static boolean joinJavaThread(long nMainObjectPtr)
    {
    	boolean bResult = false;
    	try 
    	{
    		Thread t = null;
    		synchronized (threads) {
    			if (threads.containsKey(nMainObjectPtr))
    			{
    				t = threads.get(nMainObjectPtr);
    			}
    		}
    		if (t!=null)
    		{
    			t.join();
    			bResult = true;
    		}
    	}
    	catch (InterruptedException ex)
    	{

    	}
    	return bResult;	
    }
    /**
     * Waits at most delta milliseconds, and 0 waits with no limit under Thread.join. True only
     * means the wait finished, not that the thread has ended.
     */
    public static boolean joinJavaThread(long nMainObjectPtr, long delta)
    {
    	boolean bResult = false;
    	try 
    	{
    		Thread t = null;
    		synchronized (threads) {
    			if (threads.containsKey(nMainObjectPtr))
    			{
    				t = threads.get(nMainObjectPtr);
    			}
    		}
    		if (t!=null)
    		{
    			t.join(delta);
    			bResult = true;
    		}
    	}
    	catch (InterruptedException ex)
    	{

    	}
    	return bResult;	
    }
    /**
     * Only sets the thread's interrupt flag. The thread sees it by calling isInterrupted from
     * inside its own run.
     */
    public static boolean interruptJavaThread(long nMainObjectPtr)
    {
    	boolean bResult = false;
    	Thread t = null;
    	synchronized (threads) {
    		if (threads.containsKey(nMainObjectPtr))
    		{
    			t = threads.get(nMainObjectPtr);
    		}
    	}
    	if (t!=null)
    	{
    		t.interrupt();
    		bResult = true;
    	}
    	return bResult;	
    }
	/**
	 * Thread.interrupted checks the calling thread, not a mapped one, and clears the flag, so a
	 * second call right after returns false.
	 */
	public static boolean isInterrupted()
	{
		return Thread.interrupted();
	}

	/**
	 * Returns null when the client constructor throws TException, so callers must check for null.
	 */
	public static CustomHttpClient connectClient(String sURL)
	{
		CustomHttpClient client = null;
		try
		{
			Log.i(TAG, "connectClient" + sURL);
			client = new CustomHttpClient(sURL);
		}
		catch (TException ex)
		{
			Log.e(TAG, "connectClient exception: " + ex.toString());
		}

		return client;
	}

    /**
     * Builds four hex groups, two from the hash code of ANDROID_ID and two from the hash code of
     * the telephony id. Any failed lookup, such as one missing a permission, is caught and keeps
     * its placeholder name, so the result is never null.
     */
    private static String getUniqueID(Context ctx)
	{
		String deviceIdentificator = "0000-0000-1111-1111";
		String mUniqueID = "NoAndroidId";
		String mDeviceId = "NoTelephonyId";
		try
		{
			TelephonyManager phone_manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = phone_manager.getDeviceId();
			if (mDeviceId == null)
			{
				Log.e (TAG, "getUniqueID - no telephony id");
				mDeviceId ="NoTelephonyId";
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			mUniqueID = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
			if (mUniqueID == null)
			{
				Log.e (TAG, "getUniqueID - no ANDROID_ID");
				mUniqueID ="NoAndroidId";
			}
		}
		catch (Exception e)
		{
		}

		try 
		{
			// For example, hash codes 0x12ab34cd and 0x000000ff give "12ab-34cd-0000-00ff".
			deviceIdentificator =
					getStringIntegerHexBlocks(mUniqueID.hashCode()) + "-" + 
							getStringIntegerHexBlocks(mDeviceId.hashCode());
		} 
		catch (Exception e) 
		{
		}
		return deviceIdentificator;
	}
    /**
     * Writes an int as eight hex digits in two groups of four. Negative values already give eight
     * digits from toHexString, e.g. -1 gives "ffff-ffff".
     */
    public static String getStringIntegerHexBlocks(int n)
	{
		String Result = "";

		String strHex = Integer.toHexString(n);

		// The length is never negative, because toHexString of an int has at most eight digits.
		char paddingZeros[] = new char[8-strHex.length()];
		java.util.Arrays.fill(paddingZeros, '0');
		strHex = new String(paddingZeros) + strHex;

		int iCount=0;
		// Walking from the right, a '-' is added in front after every four digits. For 255,
		// "000000ff" becomes "-00ff", then "-0000-00ff", and the leading dash is then cut, giving
		// "0000-00ff".
		for (int i = strHex.length()-1;i>=0;i--)
		{
			iCount++;
			Result=strHex.substring(i,i+1)+Result;
			if (iCount==4)
			{
				Result = "-" + Result;
				iCount=0;
			}
		}
		if (Result.startsWith("-"))
			Result=Result.substring(1,Result.length());

		return Result;
	}

    private static String getBluetoothMacAddress() 
	{
		// Null when the device has no Bluetooth adapter.
		String bluetoothMacAddress = null;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
		{
			Log.e (TAG, "getBluetoothMacAddress - no Bluetooth");
		} 
		else 
		{
			bluetoothMacAddress = bluetoothAdapter.getAddress();
		}
		return bluetoothMacAddress;
	}

    private static String getWiFiMacAddress(Context ctx) 
	{
		String macAddress = null;

		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		macAddress = wInfo.getMacAddress();

		return macAddress;
	}


    /**
     * Joins the telephony id, or its placeholder, and ANDROID_ID, or its placeholder, with no
     * separator. mUniqueID only carries the telephony value on the way.
     */
    private static String getUniqueIDX(Context ctx)
	{
		String mUniqueID = "";
		String mDeviceId = "NoTelephonyId";
		String mUniqueIDadditional = "NoAndroidId";
		try
		{
			TelephonyManager phone_manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			mUniqueID = phone_manager.getDeviceId();
			if (mUniqueID == null)
			{
				mUniqueID ="NoTelephonyId";
			}
			else
			{
				mDeviceId = mUniqueID;
			}
		}
		catch (Exception e)
		{
			Log.e (TAG, "getUniqueIDX imei failed");
		}
		try
		{
			String androidId = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
			if (androidId == null)
			{
				mUniqueIDadditional ="NoAndroidId";
			}
			else
			{
				mUniqueIDadditional = androidId;
			}
		}
		catch (Exception e)
		{
			Log.e (TAG, "getUniqueIDX serial failed");
		}

		if (mUniqueIDadditional.length() > 0)
		{
			mDeviceId = mDeviceId + mUniqueIDadditional;
		}
		return mDeviceId;
	}

    private static String getDeviceSerial()
	{
		String serial;
		try
		{
			// SystemProperties is reached by reflection. Its static get(key, default) returns
			// "unknown" when ro.serialno is unset, and the receiver passed to invoke is ignored
			// for a static method.
			Class<?> c =Class.forName("android.os.SystemProperties");
			Method  get =c.getMethod("get",String.class,String.class );
			serial = (String)get.invoke(c, "ro.serialno", "unknown" );
		}
		catch (Exception e)
		{
			// Null here means the reflective lookup failed, while "unknown" means the property was
			// missing.
			serial = null;
			Log.e(TAG, "getDeviceSerial failed");
		}
		return serial;
	}
	
public static int IsDialogTitlesDisabled (Activity activity) 
    {
	Log.i(TAG, "IsDialogTitlesDisabled enter");

	// Returns 1 only when the model string contains this substring in any letter case.
	if (android.os.Build.MODEL.toLowerCase().contains("yoga"))
	{
		return 1;
	}

	 return 0;

    }

    public static int IsTabletDevice (Activity activity) 
    {
    	Log.i(TAG, "IsTabletDevice enter");
    	Context ctx = activity.getApplicationContext ();
    	// Counts as a tablet only with a large or xlarge size class and a density of at least
    	// DENSITY_DEFAULT (160 dpi). A large screen at 120 dpi still counts as a phone.
    	boolean device_large = 
    			((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
    			|| (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    	Log.i(TAG, "IsTabletDevice device_large=" + device_large);
    	if (device_large){
    		{
    			DisplayMetrics metrics = new DisplayMetrics();
    			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    			if (metrics.densityDpi >= DisplayMetrics.DENSITY_DEFAULT){
    				Log.i(TAG, "IsTabletDevice - tablet mode");
    				return 1;
    			}
    		}
    	}
    	Log.i(TAG, "IsTabletDevice - phone mode");
    	return 0;
    }
    
    public static int IsCheapTablet (Activity activity) 
    {
    	Log.i(TAG, "IsCheapTablet enter");

    	Display display = activity.getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	int width = size.x;
    	int height = size.y;
    	// Either dimension alone is enough: 1280x600 passes on height, 1024x768 on width, and
    	// 1280x800 returns 0. Sizes are in pixels for the current orientation.
    	if (width <= 1024 || height <= 600)
    	{
    		Log.i(TAG, "IsCheapTablet 1024x600 condition");
    		return 1;
    	}
    	return 0;
    }
    
    
	public static int isOnline(Activity activity) 
	{
		Log.i(TAG, "isOnlne enter");
		ConnectivityManager cm =
				(ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		int result = 0;
		// A null NetworkInfo means no active network at all.
		if (netInfo != null && netInfo.isConnected()) 
		{
			result = 1;
		}
		
		Log.i(TAG, "IsInternetConnected = " + result);
		return result;
	}

    private static boolean findBinary(String binaryName) 
	{
		boolean found = false;
		// Searched in this order, stopping at the first directory where the file exists.
		String suBinaryLocations[] =
				new String[]{ "/sbin/", "/system/bin/", "/system/xbin/",
				"/data/local/xbin/", "/data/local/bin/" ,
				"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

		int i = 0;
		while(!found && i < suBinaryLocations.length) {
			File f = new File(suBinaryLocations[i] + binaryName);
			found = f.exists();
			i++;
		}
		return found;
	}

public static int IsRootedDevice (Activity activity)
{
	// Checks only whether a file named su exists in those directories, not whether it can run.
	if(findBinary("su"))
		return 1;
	return 0;
}

public static void showToastMessage(final Activity activity, final String message, final boolean isLong) 
{
        try 
        {
            Log.i(TAG, "showTastMessage() called with text: " + message);
            // The duration is fixed before posting. The catch covers only posting the task, not
            // building the toast inside it.
            final int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, message, duration).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "showTastMessage(): FAILED - " + e.getMessage());
        }        
    }
	
public static void showProgressDialog (final Activity activity, final String message) 
{
        try 
        {
            // The field is tested on the caller's thread but set only once the UI task runs.
            if (progressDialog==null) 
            {
                Log.i(TAG, "showProgressDialog() called with text: " + message);                
                activity.runOnUiThread(new Runnable() {
                        public void run() {
                        	// Indeterminate and not cancelable, so the user cannot close it with
                        	// Back. It stays until hideProgressDialog runs.
                        	progressDialog = ProgressDialog.show(activity, "iSailor", message, true, false);
                        }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "showProgressDialog(): FAILED - " + e.getMessage());
        }        
    } 

public static void hideProgressDialog (final Activity activity) 
{
        try 
        {
            Log.i(TAG, "hideProgressDialog() called");                
            activity.runOnUiThread(new Runnable() {
                    public void run() {
                    	// Checked here, after any show task queued before this one has run.
                    	if (progressDialog==null)
                    		return;
                    	progressDialog.dismiss();
                    	// Cleared so the next showProgressDialog builds a new dialog.
                    	progressDialog = null;
                    }
             });
        } catch (Exception e) {
            Log.e(TAG, "hideProgressDialog(): FAILED - " + e.getMessage());
        }        
}
/**
 * Toggles the window between one pixel shorter and full size to force a relayout.
 */
public static void invalidateApplicationWindow(final Activity act) 
    {
        Log.i(TAG, "Calling invalidateApplicationWindow()");

        try 
        {
            act.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    Window window = act.getWindow();
                    View rootView = window.getDecorView();
                    // Sizes are read on the UI thread at run time. A 1080x1920 window becomes
                    // 1080x1919, and the next call sets it back to MATCH_PARENT.
                    final int w = rootView.getWidth();
                    int h = rootView.getHeight();
                    if (invalidateCalled) {
                        Log.i(TAG, "invalidateApplicationWindow(): restoring window size");                        
                        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    } else {
                        Log.i(TAG, "invalidateApplicationWindow(): reducing window size");
                        --h;
                        window.setLayout(w, h);
                    }
                    invalidateCalled = !invalidateCalled;                            
                }
            });				
        } catch (Exception e) {
            Log.e(TAG, "invalidateApplicationWindow(): FAILED - " + e.getMessage());
        }
    }


public static String getExternalStoragePath(Activity activity)
{
        // Null asks for the app's own root folder on external storage, not a typed subfolder.
        File f =  activity.getExternalFilesDir(null);
        // null while external storage is unavailable
        return f == null ? null : f.getAbsolutePath();
}

public static String formatDate(Activity activity, long timeMillis) 
{
    String result = "";
    if (dateFormat==null) {
        // Follows the device's date settings at the first call, and that format is kept
        // afterwards.
        dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        // formatTime may already have created the shared Date, so it is made only once.
        if (currentDate==null) {
            currentDate = new Date();
        }
    }
    currentDate.setTime(timeMillis);
    result = dateFormat.format(currentDate);

    return result;
}

public static String formatTime(Activity activity, long timeMillis,
	boolean with_seconds) 
{
        String result = "";
        if (timeFormat==null) {
            
            // The pattern is chosen once, from the 24-hour setting and with_seconds of the first
            // call. For 14:05:09 this gives "14:05:09", "14:05", "02:05:09 PM" or "02:05 PM", with
            // the AM/PM marker taken from the default locale.
            if (android.text.format.DateFormat.is24HourFormat(activity))
            {
                if (with_seconds)
                    timeFormat = new SimpleDateFormat("HH:mm:ss");
                else
                    timeFormat = new SimpleDateFormat("HH:mm");
            }
            else
            {
                if (with_seconds)
                    timeFormat = new SimpleDateFormat("hh:mm:ss a");
                else
                    timeFormat = new SimpleDateFormat("hh:mm a");
           }
            
            if (currentDate==null) {
                currentDate = new Date();
            }
        }
        currentDate.setTime(timeMillis);
        result = timeFormat.format(currentDate);
        return result;
    }

    public static int isLocationEnabled(Activity activity)
    {
            String providers = Secure.getString(activity.getApplicationContext().getContentResolver(),
                            Secure.LOCATION_PROVIDERS_ALLOWED);
            // The setting lists enabled providers, so null or empty gives 0 and any provider gives
            // 1.
            if (TextUtils.isEmpty(providers))
                    return 0;
            else
                    return 1;
    }

    /**
     * Keys are native object pointers, and a null value is the placeholder while startJavaThread
     * creates the thread. Each access holds the map's lock, but join and interrupt run outside it,
     * so a long join does not block the other methods.
     */
    private static Map<Long, Thread> threads = new HashMap<Long, Thread>();

}
