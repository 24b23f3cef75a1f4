/*
 * Collects static helpers that an activity uses for its screen, locale and network state. The
 * orientation helpers share state through BaseDataPrefs. applyOrientation requests an orientation
 * and then calls applyOrientationWhenLaidOut, which records after the next layout whether the
 * display rotation runs opposite to that request. isDisplayReversed later reads those flags to
 * invert its own rotation test. The locale helpers read the menu locale from SettingsStore, and
 * setDimOverlay expects the activity layout to contain the region_touch_dim and
 * region_touch_dim_zero views.
 */
package app.archive;

import com.veltazo.comicscreen.R;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.prefs.BaseDataPrefs;
import app.prefs.SettingsStore;
import status.StatusProvider;
import com.veltazo.comicscreen.R;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Activity / screen utility functions.
 */
public abstract class ScreenUtils {

	/**
	 * Stores whether the device is rotated in reverse for the requested orientation.
	 * The rotation is read once the views are laid out.
	 * @param activity Activity
	 * @param setOrientation Requested orientation to check
	 */
	public static void applyOrientationWhenLaidOut(final Activity activity, final int setOrientation) {
		// Once both reverse flags have been recorded, the method returns before doing any work, so
		// no layout listener is added.
		BaseDataPrefs prefs = new BaseDataPrefs(activity);
		if ( prefs.hasOrientationDeviceReversePortrait() && prefs.hasOrientationDeviceReverseLandscape() ) {
			return;
		}
		// Compares the rotation after layout with the requested ActivityInfo orientation. For a
		// portrait or landscape request, rotation 180 or 270 means reversed. For a reverse
		// request, rotation 0 or 90 means reversed. Only the flag for the requested axis is
		// written, and any other orientation value writes nothing.
		final Runnable runnable = new Runnable() {
			public void run() {
				Display disp = ((WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
				int rotation = disp.getRotation();
				if ( setOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
					if ( rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270 ) {
						prefs.setOrientationDeviceReversePortrait(true); // if reverse mode
					} else {
						prefs.setOrientationDeviceReversePortrait(false); // if normal mode
					}
				}
				if ( setOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ) {
					if ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ) {
						prefs.setOrientationDeviceReversePortrait(true); // if reverse mode
					} else {
						prefs.setOrientationDeviceReversePortrait(false); // if normal mode
					}
				}
				if ( setOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ) {
					if ( rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270 ) {
						prefs.setOrientationDeviceReverseLandscape(true); // if reverse mode
					} else {
						prefs.setOrientationDeviceReverseLandscape(false); // if normal mode
					}
				}
				if ( setOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ) {
					if ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ) {
						prefs.setOrientationDeviceReverseLandscape(true); // if reverse mode
					} else {
						prefs.setOrientationDeviceReverseLandscape(false); // if normal mode
					}
				}
			}
		}; 

		// The rotation is only read inside a global layout callback, so the requested orientation
		// has had a chance to take effect before it is sampled.
		View contentView = activity.findViewById(android.R.id.content);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself before running, so the measurement happens on the
				// first layout pass only and not on every later relayout.
				contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				runnable.run();
			}
		});
	}

	/**
	 * applyOrientation and setOrientationForMode treat mode 1 as portrait; every other value falls
	 * to their landscape branch.
	 */
	public static boolean isFirstMode(int mode) {
		return mode == 1;
	}

	/**
	 * Get language that was saved lastly.
	 */
	public static String getSavedLanguage(Context c) {
		return new SettingsStore(c).getMenuLocale();		
	}

	public static String getSystemLanguage() {
		// Reads the first locale of the system-wide resources, so the app's own locale override
		// from createLocalizedContext does not affect the result.
		Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
		return locale.getLanguage();
	}

	/**
	 * Starts from rotation: 180 or 270 count as reversed. The stored flag for the current
	 * Configuration orientation then inverts that answer. For example, landscape at rotation 270
	 * with the reverse-landscape flag set gives true, then inverted, so false.
	 */
	public static boolean isDisplayReversed(Activity activity) {
		Display disp = ((WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = disp.getRotation();
		boolean isRev = false;
		if ( rotation == Surface.ROTATION_180 ) {
			isRev = true;
		}
		if ( rotation == Surface.ROTATION_270 ) {
			isRev = true;
		}
		
		int orientation = activity.getResources().getConfiguration().orientation;
		BaseDataPrefs prefs = new BaseDataPrefs(activity);
		boolean isRevPortrait = prefs.isOrientationDeviceReversePortrait();
		boolean isRevLandscape = prefs.isOrientationDeviceReverseLandscape();
		if ( orientation == Configuration.ORIENTATION_PORTRAIT && isRevPortrait ) {
			isRev = !isRev;
		}
		if ( orientation == Configuration.ORIENTATION_LANDSCAPE && isRevLandscape ) {
			return !isRev;
		}
		return isRev;
	}

	/**
	 * Returns Configuration.ORIENTATION_* values, not the ActivityInfo request constants used by
	 * applyOrientation.
	 */
	public static int getOrientation(Activity activity) {
		int orientation = activity.getResources().getConfiguration().orientation;
		return orientation;
	}

	public static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), 
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;		
	}

	public static boolean isStatusOk(Context context) {
		return StatusProvider.getInstance().getStatus(context) == 0; 
	}

	/**
	 * From API 29 the active network's capabilities are checked for cellular, Wi-Fi, Ethernet,
	 * Bluetooth or USB transport. A null capabilities object falls through to the final false.
	 * Older APIs use NetworkInfo and treat a connecting network as connected.
	 */
	public static boolean isNetworkConnected(Context c) {
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (Build.VERSION.SDK_INT >= 29) {
	        Network nw = cm.getActiveNetwork();
	        NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
	        if (nc != null) {
	        	if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
	        		Log.e("debug isNwConnected", "NetworkCapabilities.TRANSPORT_CELLULAR");
	        		return true;		        		
	        	}
	        	if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
	        		Log.e("debug isNwConnected", "NetworkCapabilities.TRANSPORT_WIFI");
	        		return true;		        		
	        	}
	        	if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
	        		Log.e("debug isNwConnected", "NetworkCapabilities.TRANSPORT_ETHERNET");
	        		return true;		        		
	        	}
	        	if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
	        		Log.e("debug isNwConnected", "NetworkCapabilities.TRANSPORT_BLUETOOTH");
	        		return true;		        		
	        	}
	        	if (nc.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
	        		Log.e("debug isNwConnected", "NetworkCapabilities.TRANSPORT_USB");
	        		return true;		        		
	        	}
	        	return false;
	        }
	    } else {
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        if (activeNetwork != null) {
	            if (activeNetwork.isConnectedOrConnecting()) {
	                return true;
	            } else {
	                return false;
	            }
	        } else {
	            return false;
	        }
	    }
	    return false;
	}

	/**
	 * orientation must be a Configuration.ORIENTATION_* value such as the one getOrientation
	 * returns.
	 */
	public static boolean isLandscapeAndFlag(int orientation, boolean flag) {
		boolean b = false;
		if ( orientation == Configuration.ORIENTATION_LANDSCAPE && flag) {
			b = true;
		}
		return b;
	}

	public static boolean isPortraitAndFlag(int orientation, boolean flag) {
		boolean b = false;
		if ( orientation == Configuration.ORIENTATION_PORTRAIT && flag) {
			b = true;
		}
		return b;
	}

	public static boolean isAutoRotateOn(Context context) {
	    // A missing setting defaults to 0, so auto-rotate reads as off.
	    int nAutoRotateOn = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	    return nAutoRotateOn == 1;
	}

	/**
	 * Checks for possible VPN connection.
	 */
	public static boolean isVpnConnected(Context context) {
		// The interface scan only runs when the ConnectivityManager check finds nothing.
		boolean isVpn = false;
		if ( hasVpnNetworkInfo(context) ) {
			isVpn = true;
		} else {
			if ( hasVpnInterface(context) ) {
				isVpn = true;
			}
		}
		return isVpn;
	}

	/**
	 * Get network info for possible VPN connections.
	 */
	private static boolean hasVpnNetworkInfo(Context context) {
		boolean vpn = false;
		// Any exception from the lookup is printed and the result stays false.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(17);
			vpn = networkInfo != null && networkInfo.isConnectedOrConnecting();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vpn;
	}

	/**
	 * Check for probable net interfaces used in VPN connections.
	 */
	private static boolean hasVpnInterface(Context context) {

		List<String> interfaces = new ArrayList<String>();

		try {
			// Only interfaces that are up are collected. If enumeration throws, whatever names
			// were gathered before the exception are still checked below.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (intf.isUp()) {
					interfaces.add(intf.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean b = false;
		for ( int k=0; k<interfaces.size(); k++ ) {
			String s = interfaces.get(k);
			// Matches by substring, so a name such as tun0 or ppp0 counts, and the first match
			// ends the scan.
			if ( s.contains("tun") || s.contains("ppp") || s.contains("pptp")
					) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Locks device orientation to current orientation.
	 */
	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/**
	 * Sets sensor portrait orientation if the device is in portrait,
	 * otherwise sensor landscape orientation.
	 * @param activity Activity
	 */
	public static void setSensorLandscape(Activity activity) {
		// getOrientation reports the current Configuration, so the sensor request keeps the device
		// on the axis it is already on while still allowing the flipped direction.
		int orientation = ScreenUtils.getOrientation(activity);
		if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}


	/**
	 * @param c Context
	 * @return Context that's configured locale
	 */
	public static Context createLocalizedContext(Context c) {
		String language = new SettingsStore(c).getMenuLocale();
		// A Configuration with only the locale set is layered over the base context's
		// configuration by createConfigurationContext, so other settings come from c.
		Locale locale = new Locale(language);
		Configuration configuration = new Configuration();
		configuration.setLocale(locale);
		Context ctx = c.createConfigurationContext(configuration);
		return ctx;
	}

	public static void applyOrientation( Activity activity,
			int orientationMode, boolean reversePortrait, boolean reverseLandscape ) {
		// Mode 1 picks portrait or reverse portrait, and any other mode picks landscape or reverse
		// landscape. So the UNSPECIFIED start value is always replaced.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if ( isFirstMode(orientationMode) ) {
			if ( reversePortrait ) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			// Landscape mode has both normal and reverse.
			if ( reverseLandscape == false ) { // normal
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else { // reverse
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}
		activity.setRequestedOrientation( orientation );
		// The same ActivityInfo value is passed on, so the reverse flag recorded after layout
		// matches the axis just requested.
		ScreenUtils.applyOrientationWhenLaidOut( activity, orientation );
	}

	public static void setOrientationForMode( Activity activity, int orientationMode ) {
		// Both branches overwrite this value, so PORTRAIT is never the one requested.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if ( isFirstMode(orientationMode) ) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		} else { // landscape mode
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * Changes screen brightness
	 * @param level Brightness level 0-100
	 */
	public static void setScreenBrightness( Activity activity, Boolean isAuto, float level ) {
		float brightness;
		if ( isAuto ) {
			brightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			// Converts 0-100 to the window's 0-1 scale, for example 50 gives 0.5. A level of zero
			// or below becomes 0.01 rather than 0, keeping the screen minimally lit while the
			// overlay below darkens it further.
			brightness = level > 0 ? level/100f : 0.01f;
		}
		LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		activity.getWindow().setAttributes(lp);		
	}

	public static void setDimOverlay( Activity activity, Boolean isAuto, float level ) {
		// Levels below zero drive the dim overlay, and auto mode always clears it.
		boolean isClear = level > 0 ? true : false; // dim only at zero or below
		isClear = isAuto ? true : isClear;
		FrameLayout viewTouchDim = (FrameLayout) activity.findViewById(R.id.region_touch_dim);
		if ( isClear == false ) {
			viewTouchDim.setVisibility(View.VISIBLE);
			// A negative level is mapped to a positive alpha, for example -30 / 75 * -1 = 0.4.
			// Levels from 0 down to -75 cover alpha 0 to 1.
			float dim = level / 75f;
			dim *= -1;
			viewTouchDim.setAlpha(dim);
			
		} else { 
			viewTouchDim.setVisibility(View.GONE);
		}
		
		LinearLayout viewTouchDimZero = (LinearLayout) activity.findViewById(R.id.region_touch_dim_zero);
		if ( isClear == false ) {
			Drawable d = new ColorDrawable(Color.BLACK);
			// Same scale in 0-255 units: level -30 gives (int)(0.4 * 255) = 102.
			int alpha = (int) ( level / 75f * -1 * 255 );
			d.setAlpha(alpha);
			viewTouchDimZero.setForeground( d );
		} else {
			viewTouchDimZero.setForeground(null);
		}
	}
	
	public static void keepScreenOn( Activity activity, Boolean isKeepScreenOn ) {
		// Only adds the flag; use updateKeepScreenOn when it may also need clearing.
		if ( isKeepScreenOn ) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);					
		}		
	}
	
	public static void updateKeepScreenOn( Activity activity, Boolean isKeepScreenOn ) {
		if ( isKeepScreenOn ) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);					
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Sets how the window is laid out around a display cutout; mode is one of the
	 * LAYOUT_IN_DISPLAY_CUTOUT_MODE_ values. Before API 28 windows have no cutout mode.
	 */
	public static void setCutoutMode(LayoutParams params, int mode) {
		if (Build.VERSION.SDK_INT >= 28) {
			params.layoutInDisplayCutoutMode = mode;
		}
	}

}
