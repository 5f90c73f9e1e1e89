/*
 * Static helpers shared by the app's screens: circular-reveal and spring animations, view and
 * screen geometry, window setup, share, email and browser intents, string tidying,
 * SharedPreferences storage in the "quiz_prefs" file, and query strings built from ServerConfig
 * parameter names. Every method except getScreenCenter wraps its body in a try/catch and returns a
 * fallback such as null, 0, "" or its input instead of throwing, so callers must check those
 * values. init writes ThemeUtils.themeIndex, which ThemeUtils.applyTheme reads later.
 * buildDeviceInfo and sendFeedbackEmail are assembled from the smaller getters here, such as
 * getAndroidId, getLanguage, buildAppInfo and getAppVersion.
 */
package com.renvinex.christmastrivia;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import okhttp3.Response;

import java.util.Locale;

final class AppUtils {
	protected static void showNoConnectionToast(final Activity activity){
        try {
            final String message = activity.getResources().getString(R.string.no_connection);
            // runOnUiThread lets this be called from any thread, and it runs at once when already
            // on the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } catch (Exception e) {
        }
    }
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected static final void revealOut(final View view, final int x, final int y){
        try {
            // Runs only on API 22 (LOLLIPOP_MR1) or later; older devices get no animation and the
            // view is left as it is.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                return;
            }
            // post defers the animation to the UI thread's queue; the circle shrinks from radius
            // 2500 to 0 over 550 ms, centred at (x, y) relative to the view itself.
            view.post(new Runnable(){
                public void run(){
                    Animator anim = ViewAnimationUtils.createCircularReveal(view, x, y, 2500f, 0f);
                    anim.setDuration(550);
                    anim.start();
                }
            });
        } catch (Exception e) {
        }
    }
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected static final void revealIn(final View view, final int x, final int y){
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                return;
            }
            // Waits 20 ms, then skips a view that has not been measured yet; otherwise the circle
            // grows from 0 to 2500 over 550 ms.
            view.postDelayed(new Runnable(){
                public void run(){
                    if (view.getMeasuredWidth() <= 0){
                        return;
                    }
                    // createCircularReveal throws IllegalStateException when the view is detached
                    // from its window, which can happen during the 20 ms wait; that case is
                    // dropped.
                    try {
                        Animator anim = ViewAnimationUtils.createCircularReveal(view, x, y, 0, 2500f);
                        anim.setDuration(550);
                        anim.start();
                    } catch (IllegalStateException ise){
                    }
                }
            },20);
        } catch (Exception e) {
        }
    }
    protected static void closeResources(Response response) {
		try {
			// The body is closed before the response; any exception skips the rest without a
			// trace.
			response.body().close();
			response.close();
		}	catch (Exception e) {}
	}
	protected static String getAppVersion(Context context){
		String version = ServerConfig.appVersion;
		try {
            version = 	context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}catch (Exception e) {}
		return version;
	}
	protected static Point getViewCenter(View view){
		try{
			final int d = 2;
			int startWidth = view.getWidth();
			int startHeight = view.getHeight();
            int[] location = new int[2];
            // Absolute screen coordinates, so the result can be compared with getScreenCenter,
            // unlike getViewLocation, which is relative to the parent.
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
			// Integer division: a width of 101 gives an offset of 50.
			int centerX = x + startWidth/d;
			int centerY = y + startHeight/d;
			return new Point(centerX, centerY);
		}catch(Exception ex){}
		return null;
	}
	protected static Point getViewLocation(View view){
		try{
			final int d = 2;
			int startWidth = view.getWidth();
			int startHeight = view.getHeight();
			// getX/getY are relative to the parent and include translation; an x of 10.7 with
			// width 101 gives (int)(10.7 + 50) = 60.
			int x = (int)(view.getX() + startWidth/d);
			int y = (int)(view.getY() + startHeight/d);
			return new Point(x, y);
		}catch(Exception ex){}
		return null;
	}
	protected static Point getScreenCenter(Activity activity) {
		Point size = new Point();
		// No try here, so a null activity throws to the caller. Integer halves: a 1080 x 1921
		// display gives (540, 960).
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		int screenCenterX = size.x/2;
		int screenCenterY = size.y/2;
        return new Point(screenCenterX, screenCenterY);
	}
	protected static final void enableFullscreen(Activity activity) {
		try {
			Window window = activity.getWindow();
			// requestFeature must run before the content view is set or Android throws; the catch
			// then also skips the fullscreen flags, so call this before setContentView.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} catch (Throwable e){
        }
	}
	protected static void lockPortrait(Activity activity) {
		try{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}catch(Exception ex){}
	}
	/**
	 * Picks the theme index at random below themeCount.
	 */
	protected static void init(int themeCount) {
		try {
			// With themeCount 3 this stores 0, 1 or 2, the indices applyTheme maps to styles.
			ThemeUtils.themeIndex = randomInt(themeCount);
		}catch(Exception ex){}
	}
	protected static int randomInt(int maxInt) {
		try {
			double d = Math.random();
			   // Math.random is in [0, 1), so the cast truncates to 0..maxInt-1: maxInt 3 and d
			   // 0.999 give (int) 2.997 = 2, and maxInt 0 gives 0.
			   return (int) (d * maxInt);
		}catch(Exception ex){}
		return 0;
	}
	protected static final void sendFeedbackEmail(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			String[] recipients = {"support@quizapp.example"};
			// Both casts need an Activity; any other Context throws ClassCastException and no
			// chooser opens.
			int appNameId = AppUtils.getResourceId((Activity)context, "string", "app_name");
			String androidId = getAndroidId((Activity) context);
			if (androidId != null) {
				androidId = androidId.substring(0, 8);
			}
			// App name "Quiz", version "1.2" and id "a1b2c3d4" give the subject "Quiz 1.2 -
			// a1b2c3d4"; a null id appears as "null".
			String name = context.getResources().getString(appNameId) + " " + getAppVersion(context) + " - " + androidId;
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			intent.putExtra(Intent.EXTRA_SUBJECT,name);
			intent.setType("plain/text");
			context.startActivity(Intent.createChooser(intent, "Email"));
		}catch (Exception e){}
	}
	protected static final void openUrl(Context context, String url){
		try {
			Uri uri = Uri.parse(url);
			// With no app able to handle ACTION_VIEW the start throws ActivityNotFoundException,
			// which the catch drops.
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}catch (Exception e) {}
	}
    public static boolean isNullOrEmpty(String txt){
        try {
            return ((txt == null) ? true : (txt.isEmpty()));
        } catch(Exception e){}
        return true;
    }
	protected static String capitalize(String str){
		try{
			// Upper-cases only the first character in the default locale: "quiz" gives "Quiz"; ""
			// makes substring throw so "" is returned, and null comes back as null.
			return str.substring(0,1).toUpperCase() + str.substring(1);
		}catch(Exception ex){}
		return str;
	}
	protected static void shareText(Context context, String text){
		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			context.startActivity(Intent.createChooser(sendIntent, "Share"));
		} catch (Exception e) {}
	}
	public static String stripHtml(String html) {
		String result = html;
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// FROM_HTML_MODE_LEGACY gives the same output as the older one-argument call;
				// "<b>Hi</b> &amp; bye" becomes "Hi & bye". If parsing throws, the input is
				// returned unchanged.
				result =  Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
			} else {
				result = Html.fromHtml(html).toString();
			}
		} catch (Exception e){}
		return result;
	}
	protected static float getDensity(Activity activity) {
        try {
            DisplayMetrics displayMetrics = getDisplayMetrics(activity);
            // Returning 0 means the metrics could not be read, not a real density.
            return displayMetrics.density;
        } catch (Exception e) {
        }
        return 0;
    }
    protected static DisplayMetrics getDisplayMetrics(Activity activity) {
        try {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics;
        } catch (Exception e) {
        }
        return null;
    }
	protected final static String getPref(Context context, String key) {
		try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("quiz_prefs",
                    Activity.MODE_PRIVATE);
			return sharedPreferences.getString(key, null);
		}catch (Exception e){}
		return null;
	}
	protected final static String getLanguage() {
		try{
			return Locale.getDefault().getLanguage();
		}catch (Exception e){}
		return "en";
	}
	protected final static String getAndroidId(Activity activity) {
        String deviceId = "0";
        try {
            ContentResolver contentResolver = activity.getContentResolver();
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return deviceId;
    }
	protected final static void setPref(Context context, String key, String value) {
		try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("quiz_prefs",
                    Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, value);
			// apply writes to disk in the background but updates the in-memory copy at once, so a
			// following getPref already sees the value.
			editor.apply();
		}catch (Exception e){}
	}
	protected static int getResourceId(Activity activity,
                                             String type, String att) {
		try {
            String packageName = activity.getPackageName();
			// getIdentifier returns 0 when no resource has that name and type.
			int resId = activity.getResources().getIdentifier(att, type, packageName);
            // Throws for a missing resource, so 0 is returned instead
            activity.getString(resId);
			return resId;
		}catch (Exception e){}
		return 0;
	}
	protected static final String buildAppInfo(Activity activity){
        String appInfo = "";
        try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // versionName is URI-encoded, so "1.2 beta" becomes "1.2%20beta"; versionCode goes in
            // as plain digits.
            String appVersion = Uri.encode(pinfo.versionName);
            int internalVersion = pinfo.versionCode;
			appInfo =
            		ServerConfig.verParam + appVersion +
					ServerConfig.ivParam + Integer.toString(internalVersion);
		}catch (Exception e){}
        // Stays "" when the package lookup throws, so buildDeviceInfo then carries no version
        // parameters.
        return appInfo;
	}
	protected final static String buildDeviceInfo(Activity activity){
		String devInfo = "";
		try{
            int versionSdk = Build.VERSION.SDK_INT;
            String brand = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Uri.encode escapes spaces and reserved characters: "Some Brand" and "X 1" give
            // "Some%20Brand-X%201".
            String deviceName = Uri.encode(brand + "-" + model);
            String language = getLanguage();
            language = Uri.encode(language);
            String androidId = getAndroidId(activity);
            androidId = Uri.encode(androidId);
            String packageName = activity.getPackageName();
            packageName = Uri.encode(packageName);
            String appInfo = buildAppInfo(activity);
            // Order: device id, language, package, SDK level, device name, then the version pair
            // from buildAppInfo, then ServerConfig.pidParam; any exception leaves devInfo as "".
            devInfo = ServerConfig.mobIdParam + androidId + ServerConfig.langParam + language +
            		  ServerConfig.packageParam + packageName + ServerConfig.osParam + versionSdk + ServerConfig.deviceNameParam +
					  deviceName + appInfo + ServerConfig.pidParam;
		}catch (Exception e){}
		return devInfo;
	}
	protected static final int getScreenHeight(Activity activity) {
        int heightPixels = 0;
        try {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            heightPixels = size.y;
        } catch (Exception e) {
        }
		return heightPixels;
	}
	protected static final int getScreenWidth(Activity activity) {
        int widthPixels = 0;
        try {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            widthPixels = size.x;
        } catch (Exception e) {
        }
		return widthPixels;
	}
	protected static void animateView(View view, int finalPosition) {
        try {
			SpringAnimation positionXAnim = new SpringAnimation(view, DynamicAnimation.X);
			SpringAnimation positionYAnim = new SpringAnimation(view, DynamicAnimation.Y);
			SpringForce positionAnimSpringForce = new SpringForce();
            float dampeningRatio = 0.2f;
			// 0.2 and 200 equal SpringForce.DAMPING_RATIO_HIGH_BOUNCY and STIFFNESS_LOW, so the
			// view overshoots and bounces before settling.
			positionAnimSpringForce.setDampingRatio(dampeningRatio);
            float stiffnessToUse = 200f;
            positionAnimSpringForce.setStiffness(stiffnessToUse);
			// finalPosition is the target X in pixels, in the parent's coordinates like View.setX.
			positionAnimSpringForce.setFinalPosition(finalPosition);
			positionXAnim.setSpring(positionAnimSpringForce);
            float startVelocity = 500f;
			// Only the X animation is started, pushed at 500 px/s; positionYAnim is built but never
			// started.
			positionXAnim.setStartVelocity(startVelocity);
			positionXAnim.start();
		} catch (Exception e) {
        }
    }
}
