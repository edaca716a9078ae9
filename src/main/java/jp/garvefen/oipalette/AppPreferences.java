/*
 * Wraps the app's own named SharedPreferences file, opened once in the constructor, and reads and
 * writes boolean flags in it by key. The constructor also gets the default shared preferences. A
 * static table holds default values as strings, keyed by setting name. Both accessors check for a
 * null key and log instead of failing, so a bad or missing key reads as false.
 */
package jp.garvefen.oipalette;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * アプリのプリファレンスを取得/保存を担うクラス
 * 複数種類の適切なプリファレンスの使い分けを行うためのクラスです。
 */
public class AppPreferences {

	private static final String TAG = "e";

	private SharedPreferences appPrefs = null;
	private SharedPreferences defaultPrefs = null;

	/** デフォルトのプリファレンス一覧 */
	private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

	static {
		// Every default is kept as a string, including booleans and numbers such as "0.5", so a
		// reader has to parse each one to the type it wants.
		DEFAULTS.put("settings.imgTransSize", "2048x1536");
		DEFAULTS.put("settings.is.showMovie", "true");
		DEFAULTS.put("settings.is.saveDeviceShare", "false");
		DEFAULTS.put("settings.imgEditSize", "2048x1536");
		DEFAULTS.put("settings.imgChk", "9");
		DEFAULTS.put("settings.liveview", "speed");
		DEFAULTS.put("settings.is.timer", "true");
        DEFAULTS.put("settings.is.rmLocation", "false");

        DEFAULTS.put("settings.logAlertCount", "2");
        DEFAULTS.put("settings.logAlertTime", "2");
        DEFAULTS.put("settings.logInterval", "60");
		DEFAULTS.put("settings.remoconMode", "control");
		DEFAULTS.put("settings.is.halfPush", "false");
		DEFAULTS.put("settings.is.remoconSound", "true");
		DEFAULTS.put("settings.is.remoconVibe", "true");
		DEFAULTS.put("settings.imgTransThumbSize", "middle");
		DEFAULTS.put("settings.is.thumbAspect", "false");
		DEFAULTS.put("settings.is.showToday", "false");
		DEFAULTS.put("settings.timerContTime", "2");
		DEFAULTS.put("settings.timerMovieTime", "4");

		DEFAULTS.put("settings.intervalCountNormal", "2");
		DEFAULTS.put("settings.intervalCountCont", "10");
		DEFAULTS.put("settings.intervalCountMovie", "10");
		DEFAULTS.put("settings.intervalTimeNormal", "0.5");
		DEFAULTS.put("settings.intervalTimeCont", "3");
		DEFAULTS.put("settings.intervalTimeMovie", "3");

	}

	/**
	 * プリファレンス管理クラスの初回利用時に呼び出すコンストラクタです。
	 *
	 * @param context
	 */
	public AppPreferences(Context context) {
		super();
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "Preference");
		}
		// MODE_PRIVATE limits the named file to this app, and getBoolean and setBoolean read and
		// write only this instance.
		appPrefs = context.getSharedPreferences(
				"jp.garvefen.oishare.preference", Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 引数のキーに該当するBooleanの値をプリファレンスから取得して返します。
	 *
	 * @param key
	 *            String
	 * @return プリファレンスの値
	 */
	public boolean getBoolean(String key) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "Preference.getBoolean key: " + key);
		}
		// Starts as false so a null key yields false; appPrefs.getBoolean also falls back to false
		// when the key was never stored.
		boolean retValue = false;
		if (appPrefs != null && key != null) {
			retValue = appPrefs.getBoolean(key, false);
		} else {
			AppLog.infoLog(TAG,
					"sharedPrefs or key is null. key :" + key);
		}

		return retValue;
	}

	/**
	 * 引数のキーに該当するプリファレンスの値を、引数のBooleanの値で塗り替えるメソッドです。
	 * @param key
	 *            プリファレンスのキーを指定します。
	 * @param value
	 *            プリファレンスにセットするBooleanの値を指定します。
	 */
	public void setBoolean(String key, boolean value) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "Preference.setBoolean key: " + key);
		}
		if (appPrefs != null && key != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			editor.putBoolean(key, value);
			// commit writes synchronously, so the value is on disk before the method returns, at
			// the cost of blocking the calling thread.
			editor.commit();
		} else {
			AppLog.infoLog(TAG,
					"sharedPrefs or key is null. key :" + key);
		}
	}
}
