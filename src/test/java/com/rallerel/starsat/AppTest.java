package com.rallerel.starsat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the tests share: the stand-in of the servers, the app's start, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(java.nio.file.Files.createTempDirectory("updates").toFile());
		server.pointConstants();
		Constants.ServerUserName = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Idles the main looper until done holds, 15 s at most; returns done's last answer. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
		}
		return false;
	}
}
