/*
 * Checks the crash handler that WelcomActivity installs. Before each test the launcher screen is
 * set up, and the default uncaught exception handler must then be a CrashDumpHandler; after each
 * test the previous handler is put back. Each test kills a worker thread with an uncaught
 * exception. It then checks the dump file in the log folder, the activity started from the
 * application and whether the process was killed. The second test marks the log folder's storage
 * removable, so no dump may be written there.
 */
package jp.garvefen.oipalette.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import jp.garvefen.oipalette.CrashDumpHandler;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.jorudan.baseAct.WelcomActivity;

@RunWith(RobolectricTestRunner.class)
public class CrashDumpTest {

	/**
	 * The handler in place before setup, put back after each test so that WelcomActivity's handler
	 * does not reach other tests.
	 */
	private Thread.UncaughtExceptionHandler before;
	private Application app;

	@Before
	public void launch() {
		before = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		// The launcher screen installs the handler.
		Robolectric.buildActivity(WelcomActivity.class).setup();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDumpHandler);
	}

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	/** Lets a thread die of an exception nobody catches. */
	private static void crash(String message) throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		thread.start();
		// join returns only after the dying thread has run the uncaught exception handler, so the
		// dump is written before it is read.
		thread.join();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void uncaughtExceptionWritesDumpAndReturnsToLauncher() throws Exception {
		crash("first crash");
		File dump = new File(Utilities.getLogDir(app), "dump.txt");
		String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
		String[] lines = text.split("\n");
		// The dump opens with a date to the minute, then the release date, the model, and the
		// Android version with the package and its version, followed by the exception and its
		// stack trace.
		assertTrue(lines[0], lines[0].matches("Date: \\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
		assertEquals("ReleaseDate: unreleased", lines[1]);
		assertTrue(lines[2], lines[2].startsWith("Model: "));
		assertTrue(lines[3], lines[3].startsWith("Android: ") && lines[3].endsWith(" package jp.garvefen.oipalette ver.1.0(1)"));
		assertEquals("java.lang.IllegalStateException: first crash", lines[4]);
		// The first stack frame is the lambda in this class that threw.
		assertTrue(lines[5], lines[5].trim().startsWith("at jp.garvefen.oipalette.settings.CrashDumpTest"));

		Intent home = nextStarted();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// The flags must be exactly these two, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
		// The process ends rather than living on with a dead thread.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Only the latest crash is kept.
		crash("second crash");
		// The second crash overwrites dump.txt instead of appending to it.
		text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("second crash"));
		assertFalse(text.contains("first crash"));
	}

	@Test
	public void withoutAFixedStorageNoDumpIsWrittenButLauncherStillOpens() throws Exception {
		File dir = Utilities.getLogDir(app);
		// Marking the log folder's storage removable makes the handler skip the dump, yet it still
		// starts the launcher.
		ShadowEnvironment.setExternalStorageRemovable(dir, true);
		crash("no place");
		assertFalse(new File(dir, "dump.txt").exists());
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
	}
}
