/*
 * Hides the support action bar of an activity, and does nothing for other activities or when the
 * activity has no bar.
 */
package com.rallerel.starsat;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class Launcher {

	public static void hideActionBar(Activity activity) {
		if (activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) actionBar.hide();
		}
	}
}
