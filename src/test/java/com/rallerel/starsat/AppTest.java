package com.rallerel.starsat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the tests share: the stand-in of the servers, the app's start, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	StandInServer server;
	java.io.File updates;

	@Before
	public void startServer() throws Exception {
		updates = folder.newFolder("updates");
		server = new StandInServer(updates);
		server.pointConstants();
		// Clears what an earlier test's login may have left in the static Constants.
		Constants.ServerUserName = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Creates, starts and resumes a new MainActivity on every call.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		return waitFor(15000, done);
	}

	/** Idles the main looper until done holds, for millis at most; returns done's last answer. */
	static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		// Sleeps 20 ms between idles so the app's own threads get time to post their results.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
		}
		return false;
	}
}
