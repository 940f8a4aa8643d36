/*
 * Tests the update path end to end: StandInServer names the newest APK above the version asked,
 * MENU should then show alertDialog, and accepting it asks for storage permission, downloads the
 * APK and starts an install intent. Dialogs, toasts and intents arrive asynchronously, so each is
 * awaited by polling the main looper.
 */
package com.rallerel.starsat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The MENU key finds, downloads and installs a newer APK from the stand-in's update server. */
public class UpdateTest extends AppTest {

	static final String FAILED = "Sorry, Application cannot be downloaded at the moment !!!";

	byte[] addApk(String version) throws Exception {
		// Seed 1 makes the 5,000 bytes identical on every call, so the test knows exactly what the
		// download must save.
		byte[] apk = new byte[5000];
		new Random(1).nextBytes(apk);
		Files.write(new File(updates, version + ".apk").toPath(), apk);
		return apk;
	}

	static AlertDialog menu(MainActivity app) throws Exception {
		return menu(app, 15000);
	}

	/** Presses MENU and waits for the update dialog, for millis at most. */
	static AlertDialog menu(MainActivity app, long millis) throws Exception {
		app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The wait's result is ignored: callers expecting no dialog pass a short time and check
		// for it themselves.
		waitFor(millis, () -> app.alertDialog != null && app.alertDialog.isShowing());
		return app.alertDialog;
	}

	/** Presses a dialog's button; the dialog calls its listener from the main looper. */
	static void press(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		// A wait that never succeeds, so it idles the looper 200 ms.
		waitFor(200, () -> false);
	}

	static void answerPermission(MainActivity app, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		// Fails unless exactly WRITE_EXTERNAL_STORAGE was requested, then replies with result as
		// Android would.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
	}

	@Test
	public void dialogOnlyForANewerApkAndCancelClosesIt() throws Exception {
		// The app reports version 1.0 and only 1.0.apk exists, so nothing is newer and no dialog
		// may appear within 2 s.
		addApk("1.0");
		MainActivity app = start();
		menu(app, 2000);
		assertNull(ShadowDialog.getLatestDialog());

		addApk("2.0");
		AlertDialog dialog = menu(app);
		assertTrue(dialog.isShowing());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateAsksForThePermissionThenSavesAndInstallsTheApk() throws Exception {
		byte[] apk = addApk("2.0");
		MainActivity app = start();
		press(menu(app), DialogInterface.BUTTON_POSITIVE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		answerPermission(app, PackageManager.PERMISSION_DENIED);
		assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());

		// Granting in the shadow application and in the answer lets the download run, ending with
		// an ACTION_VIEW intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerPermission(app, PackageManager.PERMISSION_GRANTED);
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction())));
		Intent install = shadowOf(app).getNextStartedActivity();
		// The APK is offered through the app's provider URI with read access granted, and the
		// saved file equals the served bytes.
		assertEquals("content://com.rallerel.starsat.provider/download/app.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(null), "download/app.apk").toPath()));
	}

	@Test
	public void aFailedDownloadOrOneWithoutLengthToasts() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File apk = new File(updates, "2.0.apk");
		addApk("2.0");
		MainActivity app = start();
		AlertDialog dialog = menu(app);
		// The dialog opened while 2.0.apk existed; deleting it now makes the download get a 404
		// from StandInServer.
		assertTrue(apk.delete());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast())));

		// Length 0 in sendResponseHeaders makes HttpServer send a chunked body with no
		// Content-Length; the test expects the same failure toast for it.
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[100]);
			ex.close();
		});
		chunked.start();
		ShadowToast.reset();
		addApk("2.0");
		dialog = menu(app);
		// Set after the dialog is shown, so the positive button downloads from the chunked server.
		app.updateApkUrl = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/app.apk";
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast())));
		chunked.stop(0);
	}

	@Test
	public void bytes2StringAtEachUnitsEdge() {
		// Units step by 1024: 1023 stays in bytes with a grouping comma, 1536 / 1024 gives 1.5 KB,
		// and 2^10, 2^20, 2^30 and 2^40 each print as 1 of their unit without decimals.
		assertEquals("1,023 Byte(s)", MainActivity.bytes2String(1023));
		assertEquals("1 KB", MainActivity.bytes2String(1024));
		assertEquals("1.5 KB", MainActivity.bytes2String(1536));
		assertEquals("1 MB", MainActivity.bytes2String(1L << 20));
		assertEquals("1 GB", MainActivity.bytes2String(1L << 30));
		assertEquals("1 TB", MainActivity.bytes2String(1L << 40));
	}
}
