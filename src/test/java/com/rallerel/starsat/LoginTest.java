/*
 * Drives MainActivity's PIN activation and username login through its fields and buttons, checking
 * toasts, the JSON StandInServer recorded, and which activity finishes and starts. Accounts are
 * added mid-test, so one activity meets refusals first and then success.
 */
package com.rallerel.starsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Activation by PIN and login by username and password, against the stand-in of the servers. */
public class LoginTest extends AppTest {

	static boolean loadingHidden(MainActivity app) {
		return app.loadingLayout.getVisibility() == View.GONE;
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Fills both fields and clicks; fails unless the request ends within 15 s, with loading hidden
	 * or the activity finishing.
	 */
	static void login(MainActivity app, String username, String password) throws Exception {
		app.usernameET.setText(username);
		app.passwordET.setText(password);
		app.userpassBT.performClick();
		assertTrue(waitFor(() -> loadingHidden(app) || app.isFinishing()));
	}

	@Test
	public void activationByPin() throws Exception {
		MainActivity app = start();
		app.pinBT.performClick();
		assertEquals("Field cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(loadingHidden(app));

		app.pinET.setText("12345");
		app.pinBT.performClick();
		// A filled PIN shows the loading view before any answer arrives.
		assertFalse(loadingHidden(app));
		assertTrue(waitFor(() -> loadingHidden(app)));
		assertEquals("Activation code is not valid", ShadowToast.getTextOfLatestToast());
		// The server keeps the posted body, so the sent code and MAC address can be checked.
		assertEquals("12345", server.lastActivation.getString("activation_code"));
		assertEquals(app.macId, server.lastActivation.getString("mac_address"));
		// Six colon-separated hex pairs, or empty when no interface has an address.
		assertTrue(app.macId.matches("(([0-9A-F]{2}:){5}[0-9A-F]{2})?"));

		// Code 777 now maps to an account valid one more hour, so activation succeeds.
		server.addCode("777", "boxuser", "boxpass");
		server.addAccount("boxuser", "boxpass", System.currentTimeMillis() / 1000 + 3600);
		app.pinET.setText("777");
		app.pinBT.performClick();
		assertTrue(waitFor(app::isFinishing));
		assertEquals(SecondActivationActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void loginByUsernameAndPassword() throws Exception {
		MainActivity app = start();
		app.userpassLoginBT.performClick();
		app.usernameET.setText("someone");
		app.userpassBT.performClick();
		assertEquals("Field cannot be empty", ShadowToast.getTextOfLatestToast());

		login(app, "someone", "secret");
		assertEquals("Pin Not Found...", ShadowToast.getTextOfLatestToast());

		// An expiry 60 s ago makes the server report Expired; nothing is started or finished.
		server.addAccount("old", "pw", System.currentTimeMillis() / 1000 - 60);
		login(app, "old", "pw");
		assertEquals("Pin Is Expired...", ShadowToast.getTextOfLatestToast());
		assertNull(started());
		assertFalse(app.isFinishing());

		// Thirty days is 2,592,000 s; exp_date times 1000 gives the milliseconds formatted in the
		// device locale, which must match Constants.devExpiryDate and the next screen.
		long expiry = System.currentTimeMillis() / 1000 + 30 * 86400;
		server.addAccount("tv", "pw", expiry);
		login(app, "tv", "pw");
		assertTrue(app.isFinishing());
		String date = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(expiry * 1000));
		assertEquals(date, Constants.devExpiryDate);
		SecondActivationActivity second = Robolectric.buildActivity(SecondActivationActivity.class, started()).setup().get();
		TextView shown = (TextView) ((android.view.ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shown.getText().toString().contains(date));

		// A new start after a successful login reopens the username form with the saved
		// credentials.
		MainActivity next = start();
		assertEquals(View.VISIBLE, next.userpassLayout.getVisibility());
		assertEquals("tv", next.usernameET.getText().toString());
		assertEquals("pw", next.passwordET.getText().toString());
	}

	@Test
	public void networkErrorHidesTheLoadingView() throws Exception {
		// With the server stopped both requests fail; loading must still hide and no toast
		// appears.
		server.stop();
		MainActivity app = start();
		app.pinET.setText("12345");
		app.pinBT.performClick();
		assertTrue(waitFor(() -> loadingHidden(app)));

		login(app, "someone", "secret");
		assertTrue(loadingHidden(app));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
