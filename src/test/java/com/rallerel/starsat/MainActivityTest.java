/*
 * Checks what MainActivity sets up on start under Robolectric: which login form shows, action bar
 * and window flags, default preferences and the background, and that the two toggle buttons swap
 * the PIN and username forms.
 */
package com.rallerel.starsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The start, and switching between the PIN and username forms. */
public class MainActivityTest extends AppTest {

	static SharedPreferences prefs(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void firstStartShowsPinFormOnAPhoneAndWritesTheDefaultsOnce() {
		MainActivity app = start();
		assertEquals(View.VISIBLE, app.pinLayout.getVisibility());
		assertEquals(View.GONE, app.userpassLayout.getVisibility());
		assertEquals("1.0", Constants.softwareVersion);
		assertTrue(app.getSupportActionBar().isShowing());
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// The first start writes these defaults into three preference files.
		assertEquals("setno", prefs(app, "setautobootoption").getString("currentbootornot", null));
		assertEquals("0000", prefs(app, "Preferences").getString("portalpass", null));
		assertEquals("p2pstyle", prefs(app, "Preferences").getString("tvstyleis", null));
		assertEquals("good", prefs(app, "bootpref").getString("bootstring", null));

		// Setting portalpass to 4321 between starts survives the second start, so a start does not
		// overwrite stored values with the default 0000.
		prefs(app, "Preferences").edit().putString("portalpass", "4321").commit();
		start();
		assertEquals("4321", prefs(app, "Preferences").getString("portalpass", null));
	}

	@Test
	public void startAfterAUsernameLoginShowsThatFormFilledIn() {
		MainActivity app = start();
		app.usernameET.setText("someone");
		app.passwordET.setText("secret");
		app.userpassBT.performClick();

		// The test does not wait for the server's answer; a new start already shows the typed
		// credentials.
		app = start();
		assertEquals(View.GONE, app.pinLayout.getVisibility());
		assertEquals(View.VISIBLE, app.userpassLayout.getVisibility());
		assertEquals("someone", app.usernameET.getText().toString());
		assertEquals("secret", app.passwordET.getText().toString());
	}

	@Test
	public void backgroundIsSetAfterGlidesLoadOrFailure() throws Exception {
		MainActivity app = start();
		// The default background arrives asynchronously, so the test polls for the bitmap.
		assertTrue(waitFor(() -> app.mainBack.getBackground() instanceof BitmapDrawable));

		// A background name with no matching drawable makes loading fail, and the view must then
		// fall back to the colorSettingBackground colour.
		prefs(app, SettingFragment.sharedPrefName).edit().putString(SettingFragment.sharedPrefBackGround, "no_such_drawable").commit();
		MainActivity second = start();
		assertTrue(waitFor(() -> second.mainBack.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) second.mainBack.getBackground()).getColor() == ContextCompat.getColor(second, R.color.colorSettingBackground)));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletHidesTheActionBar() {
		// The sw600dp qualifier gives Robolectric a tablet-sized screen, where the action bar is
		// hidden and the window full screen.
		MainActivity app = start();
		assertFalse(app.getSupportActionBar().isShowing());
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void eachButtonShowsItsForm() {
		MainActivity app = start();
		// Each toggle button shows its own form and hides the other.
		app.userpassLoginBT.performClick();
		assertEquals(View.GONE, app.pinLayout.getVisibility());
		assertEquals(View.VISIBLE, app.userpassLayout.getVisibility());

		app.pinLoginBT.performClick();
		assertEquals(View.VISIBLE, app.pinLayout.getVisibility());
		assertEquals(View.GONE, app.userpassLayout.getVisibility());
	}
}
