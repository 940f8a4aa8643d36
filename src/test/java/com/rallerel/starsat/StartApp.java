/*
 * Runs one scripted session: system properties pick the qualifiers, the update APK folder and the
 * steps. play applies each step to the current ActivityController; settle then polls the main
 * looper, prints each changed text snapshot, and follows an explicit intent into its activity once
 * the starter finishes. screen and its helpers build that snapshot from the views, latest dialog,
 * downloads and toast.
 */
package com.rallerel.starsat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app's MainActivity under Robolectric, its host here, against the stand-in of the
 * servers, and plays the steps a user would (-Dsteps="type pin_et 123; click pin_activate_bt"; see README).
 * After each step it prints what the screen shows, and at the end it saves target/screen.png.
 * It is not a test: it asserts nothing, and a plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * The activity that steps act on; restart and settle replace it when a new activity takes
	 * over.
	 */
	ActivityController<? extends Activity> app;
	/**
	 * The last started intent already printed; peekNextStartedActivity leaves the intent queued,
	 * so without this each poll would print it again.
	 */
	Intent shownIntent;

	@Test
	public void start() throws Exception {
		if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		String updates = System.getProperty("updates");
		// Without -Dupdates the server has no APK folder, so every update check finds nothing
		// newer.
		StandInServer server = new StandInServer(updates == null ? null : new File(updates));
		server.pointConstants();
		System.out.println("stand-in servers at " + server.url());

		app = Robolectric.buildActivity(MainActivity.class).setup();
		settle("start");
		// Steps split on semicolons, then into at most three words, so "type pin_et 12 34" types
		// "12 34" whole.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.trim().isEmpty()) play(step.trim().split(" ", 3));
		}
		screenshot(new File("target/screen.png"));
		server.stop();
	}

	void play(String[] step) throws Exception {
		Activity activity = app.get();
		switch (step[0]) {
			case "type":
				((EditText) view(step[1])).setText(step.length > 2 ? step[2] : "");
				break;
			case "click":
				view(step[1]).performClick();
				break;
			case "key":
				// The key name is upper-cased and prefixed, so "key menu" sends KEYCODE_MENU as a
				// down then an up event.
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + step[1].toUpperCase());
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "dialog":
				// The label is every word after "dialog", so "dialog not now" clicks a visible
				// button reading "Not Now"; case is ignored and every match is clicked.
				String label = String.join(" ", Arrays.copyOfRange(step, 1, step.length));
				for (View view : visible(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
					if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label)) view.performClick();
				}
				break;
			case "allow":
			case "deny":
				// Answers the permission request as Android does; after a denial it reports that a rationale should be shown
				ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				boolean allow = step[0].equals("allow");
				int[] results = new int[request.requestedPermissions.length];
				for (int i = 0; i < results.length; i++) {
					String permission = request.requestedPermissions[i];
					if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
					else shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
					results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				}
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				break;
			case "restart":
				// The old activity is taken down through pause, stop and destroy before a new
				// MainActivity is set up.
				app.pause().stop().destroy();
				app = Robolectric.buildActivity(MainActivity.class).setup();
				break;
			default:
				System.out.println("unknown step: " + String.join(" ", step));
		}
		settle(String.join(" ", step));
	}

	/** Idles the main looper until the screen has stayed the same for a second with nothing loading, 30 s at most. */
	void settle(String step) throws Exception {
		System.out.println("> " + step);
		String last = "";
		// quiet marks the last change of the text; the 30 s limit counts from entry, not from that
		// change.
		long quiet = System.currentTimeMillis(), end = quiet + 30000;
		// Sleeps 50 ms and idles the main looper between polls, so results that background threads
		// post to it get run.
		for (; System.currentTimeMillis() < end; Thread.sleep(50), shadowOf(Looper.getMainLooper()).idle()) {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			// Compared by identity, so a new intent is printed even if it equals the previous one.
			if (started != null && started != shownIntent) {
				shownIntent = started;
				System.out.println("started: " + started + " data=" + started.getData() + " type=" + started.getType());
				// Only an intent naming a component, started while the current activity finishes,
				// moves the session; intents without one, such as install requests, are only
				// printed.
				if (started.getComponent() != null && app.get().isFinishing()) {
					app = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
							.asSubclass(Activity.class), started).setup();
				}
			}
			String screen = screen();
			if (!screen.equals(last)) {
				System.out.print(screen);
				last = screen;
				quiet = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quiet > 1000 && !busy()) {
				return;
			}
		}
	}

	boolean busy() {
		View loading = app.get().findViewById(R.id.cir_loading);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// isShown also needs every ancestor visible, so a loading circle in a hidden layout does
		// not count.
		return (loading != null && loading.isShown()) || (dialog instanceof ProgressDialog && dialog.isShowing());
	}

	String screen() {
		Activity activity = app.get();
		// The header gives the activity class, finishing state and action bar state; any change
		// there counts as a screen change.
		StringBuilder out = new StringBuilder("  [" + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", finished" : ""));
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
			out.append(((AppCompatActivity) activity).getSupportActionBar().isShowing() ? ", action bar" : ", no action bar");
		}
		out.append("]\n");
		views(activity.findViewById(android.R.id.content), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			out.append(dialog.isShowing() ? "  dialog:" : "  closed dialog:");
			texts(dialog.getWindow().getDecorView(), out);
			out.append('\n');
		}
		// listFiles gives null when the download folder does not exist, read as no files.
		File[] downloads = new File(activity.getExternalFilesDir(null), "download").listFiles();
		for (File file : downloads == null ? new File[0] : downloads) {
			try {
				byte[] bytes = Files.readAllBytes(file.toPath());
				// Signum 1 reads the digest as positive, and %064x pads it to 64 hex digits,
				// keeping leading zeros.
				out.append("  file: ").append(file).append(", ").append(bytes.length).append(" bytes, sha256 ")
						.append(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)))).append('\n');
			} catch (Exception e) {
				out.append("  file: ").append(file).append(", ").append(e).append('\n');
			}
		}
		// ShadowToast keeps the last toast shown, so it stays in every later snapshot until reset.
		if (ShadowToast.getLatestToast() != null) out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	/** The visible views that have ids, and the texts shown. */
	void views(View root, StringBuilder out) {
		for (View view : visible(root)) {
			String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
			// Views with ids are listed by entry name and any text; id-less views appear only with
			// text, and the content frame is skipped.
			if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
				out.append("    ").append(view.getResources().getResourceEntryName(view.getId())).append(text.isEmpty() ? "" : ": " + text).append('\n');
			} else if (!text.isEmpty()) {
				out.append("    ").append(text).append('\n');
			}
		}
	}

	/** The texts that a dialog shows, buttons in brackets. */
	void texts(View root, StringBuilder out) {
		for (View view : visible(root)) {
			if (view instanceof TextView && ((TextView) view).length() > 0) {
				String text = ((TextView) view).getText().toString();
				// All texts go on one line, e.g. " Title [Cancel] [OK]".
				out.append(view instanceof Button ? " [" + text + "]" : " " + text);
			}
		}
	}

	/** The view and its descendants in drawing order, leaving out those that are not visible or lie in one that is not. */
	List<View> visible(View view) {
		List<View> found = new ArrayList<>();
		// Anything but VISIBLE cuts off the whole subtree, INVISIBLE as well as GONE, although
		// INVISIBLE views keep their space.
		if (view.getVisibility() != View.VISIBLE) return found;
		found.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(visible(((ViewGroup) view).getChildAt(i)));
		}
		return found;
	}

	View view(String idName) {
		Activity activity = app.get();
		// Looks the name up among the app's id resources; getIdentifier answers 0 for an unknown
		// name, which matches no view.
		return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
	}

	/** Draws the screen, and a dialog that is showing above it, into target/screen.png. */
	void screenshot(File file) throws Exception {
		View root = app.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// Centres the dialog window, e.g. a 400 px wide dialog on a 1080 px wide screen starts
			// at x = 340.
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
