package jp.garvefen.oipalette;

import android.util.Log;

/**
 * ログを出力するクラス
 */
public class AppLog {

	/**
	 * Level checks use this one tag rather than the caller's tag, so one log property turns output
	 * on or off for every class.
	 */
	private static final String TAG = "c";

	/**
	 * Debugログを出力する
	 *
	 * @param tag For tag.
	 * @param msg For message.
	 */
	public static void debugLog(String tag, String msg) {
		// Writes every time it is called; callers check isDebugLoggable first so the message text
		// is not built when debug is off.
		Log.d(tag, msg);
	}

	/**
	 * デバッグ時にログを出力する。
	 *
	 * @param tag タグ
	 * @param msg 出力内容
	 */
	public static final void logIfDebug(String tag, String msg) {

		if (isDebugLoggable()) {
			debugLog(tag, msg);
		}
	}

	/**
	 * Errorログを出力する
	 *
	 * @param tag For tag.
	 * @param msg For message.
	 */
	public static void errorLog(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Errorログ(Throwable)を出力する
	 *
	 * @param tag For tag.
	 * @param msg For message.
	 * @param t   :Throwable
	 */
	public static void errorLogWithThrowable(String tag, String msg,
			Throwable t) {
		Log.e(tag, msg, t);
	}

	/**
	 * InfoLogを出力する
	 *
	 * @param tag For tag.
	 * @param msg For message.
	 */
	public static void infoLog(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * Debugログレベルが有効かを返す。
	 * <p>
	 * {@link AppLog#logIfDebug(String, String)}から呼ばれる。
	 *
	 * @return Debugログレベル（true：出力可、false：不可）
	 */
	public static boolean isDebugLoggable() {
		// Under the default INFO level this is false unless the level for this tag is set to DEBUG
		// or lower.
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/**
	 * Infoログレベルが有効かを返す。
	 *
	 * @return Infoログレベル（true：出力可、false：不可）
	 */
	public static boolean isInfoLoggable() {
		return Log.isLoggable(TAG, Log.INFO);
	}
}
