/*
 * Application subclass that builds one AppPreferences the first time getPreference is called and
 * returns that same instance on every later call, so all callers share one preferences object.
 */
package jp.garvefen.oipalette;

import android.app.Application;

public class OIShareApplication extends Application {

	private static final String TAG = OIShareApplication.class.getSimpleName();

	private AppPreferences preference = null;

	private boolean flagD = false;

	private boolean flagE = false;

	private String valueF = null;

	private boolean flagG = false;

	private boolean flagH = false;

	private boolean flagI = false;

	private boolean flagJ = false;

	public AppPreferences getPreference() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "OIShareApplication.getPreference");
		}
		if (preference == null) {
			// The application itself is the context, so the preferences are not tied to any
			// activity.
			preference = new AppPreferences(this);
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "preference created.");
			}
		}
		return preference;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "OIShareApplication.onCreate");
		}
	}
}
