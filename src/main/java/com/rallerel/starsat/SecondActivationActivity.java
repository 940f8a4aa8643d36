/*
 * Shows one text view as its whole content, reading "Expires: " plus Constants.devExpiryDate as it
 * is when the activity is created.
 */
package com.rallerel.starsat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class SecondActivationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView expiry = new TextView(this);
		expiry.setText("Expires: " + Constants.devExpiryDate);
		setContentView(expiry);
	}
}
