/*
 * Handles uncaught exceptions for the application. When the dump flag read from a string resource
 * is "true", it writes dump.txt to the log directory with the crash time, release date, device and
 * package details and the stack trace. It then sends the user to the home screen and kills the
 * process. When the flag is off, the exception goes to the handler that was the default when this
 * object was built, or the process is killed if there was none.
 */
package jp.garvefen.oipalette;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashDumpHandler implements Thread.UncaughtExceptionHandler{

	private static final String TAG = CrashDumpHandler.class.getSimpleName();
	private OIShareApplication app = null;
	private boolean dumpEnabled = false;
	/**
	 * Captured once at construction, so it holds whichever handler was the default before this one
	 * was installed.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public CrashDumpHandler(OIShareApplication app){
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "OIShareExceptionHandler.uncaughtException");
		}
		this.app = app;
		// Boolean.valueOf gives true only for "true" in any letter case; any other text turns
		// dumping off.
		this.dumpEnabled = Boolean.valueOf(app.getResources().getString(R.string.th_dump_key));
	}

	private void writeDumpFile(Throwable exception) throws PackageManager.NameNotFoundException, IOException{

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "OIShareExceptionHandler.saveFile");
		}
		String strDate = "";
		String strRelease = app.getResources().getString(R.string.release_date_key);
		File dir = Utilities.getLogDir(app);
		// Without a log directory nothing is written, and uncaughtException still goes on to the
		// home screen and the kill.
		if(dir == null) { return; }
		File file = new File(dir, "dump.txt");
		PrintWriter writer = null;
		// Looked up before the writer opens, so a NameNotFoundException leaves no file behind and
		// is caught by uncaughtException.
		PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		try{
			// FileOutputStream without append truncates the file, so only the latest crash is
			// kept.
			writer = new PrintWriter(new FileOutputStream(file));
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
			strDate = format.format(new Date());
			writer.print("Date: ");writer.print(strDate);writer.println();
			writer.print("ReleaseDate: ");writer.print(strRelease);writer.println();
			writer.print("Model: ");writer.print(Build.MODEL);writer.print("(");writer.print(Build.DEVICE);writer.print(")");writer.println();
			writer.print("Android: ");writer.print(android.os.Build.VERSION.RELEASE);writer.print(" package ");writer.print(packageInfo.packageName);writer.print(" ver.");writer.print(packageInfo.versionName);writer.print("(");writer.print(packageInfo.versionCode);writer.print(")");writer.println();
			exception.printStackTrace(writer);
			AppLog.errorLogWithThrowable(TAG, "例外処理内容", exception);
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "ファイル出力を行いました。 path: "+file.getCanonicalPath());
			}
		}finally{
			// Closing flushes the PrintWriter, so the dump is complete on disk before the process
			// is killed.
			if(writer != null){writer.close();}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "OIShareExceptionHandler.uncaughtException flgDump: "+this.dumpEnabled);
		}
		// When disabled no dump is written, and the exception is passed to the previous default
		// handler.
		if(dumpEnabled == false){ passToDefault(thread, exception); return; }
		// ダンプファイルを出力し、ホーム画面へ遷移する
		try{
			writeDumpFile(exception);
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the application
			// context, not on an activity.
			app.startActivity(intent);
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "クリアしてメイン画面へ遷移する。");
			}
		}catch(Throwable t){
			// Any failure while dumping or navigating is only logged, so killSelf below still
			// runs.
			AppLog.errorLogWithThrowable(TAG, "例外処理のキャッチ処理でエラーが起こりました。", t);
		}
		// On this path the exception is not passed on to the previous handler; the process simply
		// ends.
		killSelf();
	}

	private void passToDefault(Thread thread, Throwable exception){
		if(defaultHandler != null){
			defaultHandler.uncaughtException(thread, exception);
			return;
		}
		// With no previous handler, the process is killed so it does not keep running after the
		// crash.
		killSelf();
	}

	private void killSelf(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
