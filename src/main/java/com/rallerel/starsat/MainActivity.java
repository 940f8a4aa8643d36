/*
 * Runs the device activation screen, where the user activates with either a PIN or a username and
 * password, and can also download an app update. The PIN path posts JSON to Constants.loginURL,
 * gets server credentials back and chains into checkOrgLoginVolley. The username path calls
 * checkOrgLoginVolley directly, and a successful check opens SecondActivationActivity. Both paths
 * pass parameters through the shared paramHash field and send on the one requestQueue built in
 * onCreate. Pressing Menu checks for an update; accepting it runs frontInstallApplication, which
 * saves the APK under app-specific storage and opens the package installer.
 */
package com.rallerel.starsat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    
	/**
	 * Keys in the LOGIN_PREF file. LOGIN_PREF_VIA holds LOGIN_PREF_VIA_PIN or LOGIN_PREF_VIA_UP,
	 * and onCreate reads it to pick which form to show. LOGIN_PREF_NAME and LOGIN_PREF_PASS hold
	 * the stored credentials used to prefill the fields.
	 */
	public static final String LOGIN_PREF_VIA = "loginvia";
	public static final String LOGIN_PREF_VIA_PIN = "loginviapin";
	public static final String LOGIN_PREF_VIA_UP = "loginviaup";
	public static final String LOGIN_PREF = "loginprefs";
	public static final String LOGIN_PREF_NAME = "logusername";
	public static final String LOGIN_PREF_PASS = "logpassword";
	
	public static final String MAIN_PREF_FILE = "logininfo";
	public static final String MAIN_PREF_APP_USER = "logininfouser";
	public static final String MAIN_PREF_APP_PASS = "logininfopass";
	public static final String MAIN_PREF_APP_LOGIN = "logininfologin";
	public static final String MAIN_PREF_APP_URL = "logininfourl";
	
	/**
	 * onCreate sets this flag to "good" after writing the first-start defaults, so those defaults
	 * are written only once per install.
	 */
	private static final String BOOT_PREF = "bootpref";
	private static final String BOOT_PREF_NAME = "bootstring";
	
	boolean retryAgain = false;
	int retryCount = 0;
	boolean tabletSize;
	/**
	 * Sent as mac_address with the PIN request; stays the empty string if the address lookup
	 * throws.
	 */
	String macId = "";
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, so only the update
	 * permission request starts a download.
	 */
	private static final int UPDATE_REQUEST_CODE = 412323;

	boolean destroying = false;
	
	/**
	 * Binary thresholds used by bytes2String, for example SPACE_MB = 1024 × 1024 = 1,048,576
	 * bytes.
	 */
	private static double SPACE_KB = 1024;
	private static double SPACE_MB = SPACE_KB * 1024;
	private static double SPACE_GB = SPACE_MB * 1024;
	private static double SPACE_TB = SPACE_GB * 1024;
	
	Button pinBT, userpassBT, userpassLoginBT, pinLoginBT, settingsButton;
	EditText pinET, usernameET, passwordET;
	LinearLayout pinLayout, userpassLayout;
	RelativeLayout loadingLayout, mainBack;
	AlertDialog alertDialog, alertDialogIp, dialog;
	/**
	 * Holds the parameters of the next request. Each click handler, and a successful PIN response,
	 * replaces it before calling the request method. checkLoginVolley copies it into a JSONObject
	 * at construction, but checkOrgLoginVolley reads it in getParams when Volley builds the body.
	 */
	HashMap<String, String> paramHash;
	RequestQueue requestQueue;
	
	/**
	 * The running download task, kept so the progress dialog's dismiss listener can cancel it.
	 */
	private frontInstallApplication frontinstall = null;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mainBack = findViewById(R.id.main_relative_layout);
		// The one queue for every request this activity sends; onDestroy stops it.
		requestQueue = Volley.newRequestQueue(this);

		ChannelManager1.clearAll();
		
		try {
			String[] macadd = NetworkUtility.getMacAddresses(this);
			
			// Takes the first address. An empty array throws here and is caught, so macId keeps
			// its empty string.
			if (macadd.length > 1) macId = macadd[0]; else macId = macadd[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The versionName is appended to Constants.updateURL in onKeyDown. If the lookup
			// fails, Constants keeps whatever value it already had.
			Constants.softwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {}
		
		pinLayout = findViewById(R.id.pin_linearlayout);
		userpassLayout = findViewById(R.id.userpass_linearlayout);

		pinET = findViewById(R.id.pin_et);
		pinBT = findViewById(R.id.pin_activate_bt);
		
		userpassLoginBT = findViewById(R.id.userpass_login_bt);
		
		usernameET = findViewById(R.id.username_et);
		passwordET = findViewById(R.id.password_et);
		userpassBT = findViewById(R.id.userpass_activate_bt);
		pinLoginBT = findViewById(R.id.pin_login_bt);
		
		userpassLoginBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pinLayout.setVisibility(View.GONE);
				userpassLayout.setVisibility(View.VISIBLE);
			}
		});
		
		pinLoginBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pinLayout.setVisibility(View.VISIBLE);
				userpassLayout.setVisibility(View.GONE);
			}
		});
		
		// The stored login method picks the visible form. "no" (never logged in) and
		// LOGIN_PREF_VIA_PIN show the PIN form; any other unknown value leaves both layouts as the
		// XML inflated them.
		SharedPreferences loginpref = getSharedPreferences(LOGIN_PREF, MODE_PRIVATE);
		String loginvia = loginpref.getString(LOGIN_PREF_VIA, "no");
		
		if (loginvia.equals("no")) {
			pinLayout.setVisibility(View.VISIBLE);
			userpassLayout.setVisibility(View.GONE);
		} else {
			if (loginvia.equals(LOGIN_PREF_VIA_PIN)) {
				pinLayout.setVisibility(View.VISIBLE);
				userpassLayout.setVisibility(View.GONE);
			}
			
			if (loginvia.equals(LOGIN_PREF_VIA_UP)) {
				pinLayout.setVisibility(View.GONE);
				userpassLayout.setVisibility(View.VISIBLE);
			} 
		}
		
		loadingLayout = findViewById(R.id.cir_loading);
		
		pinET.requestFocus();
		
		tabletSize = getResources().getBoolean(R.bool.isTablet);
		
		// Tablets go fullscreen, change the system UI visibility and hide both the framework and
		// support action bars. Other devices go fullscreen and keep the screen on.
		if (tabletSize) {
			//Hide status bar
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			getWindow().getDecorView().setSystemUiVisibility(View.GONE);
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}

			hideActionBar();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		
		// A missing flag, or any value other than "good", counts as a first start. Each commit()
		// writes synchronously, so the defaults are on disk before the flag is set.
		SharedPreferences bootpref = getSharedPreferences(BOOT_PREF, MODE_PRIVATE);
		String boolval = bootpref.getString(BOOT_PREF_NAME, "");
		
		// First start: write the default settings once
		if (!boolval.equals("good")) {
			
			SharedPreferences settings = this.getSharedPreferences("setautobootoption", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("currentbootornot", "setno");
			editor.commit();
			
			// The first-start defaults go into the "Preferences" file: a portalpass of "0000",
			// and, below, a tvstyleis of "p2pstyle".
			SharedPreferences prefs = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor1 = prefs.edit();
	        editor1.putString("portalpass", "0000");
	        editor1.commit();
	        
	        SharedPreferences prefboot = getSharedPreferences(BOOT_PREF, MODE_PRIVATE);
			SharedPreferences.Editor editorboot = prefboot.edit();
			editorboot.putString(BOOT_PREF_NAME, "good");
			editorboot.commit();
			
			SharedPreferences styleToset = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor styleedi = styleToset.edit();
			styleedi.putString("tvstyleis", "p2pstyle");
			styleedi.commit();
		}
		
		retryCount = 0;
		retryAgain = false;
		
		destroying = false;
		
		// The PIN field is filled only when Constants.ServerUserName was already set earlier in
		// this process. The PIN path stores the server-returned username under LOGIN_PREF_NAME, so
		// that value is what appears here.
		if (pinET!=null) {
			if (Constants.ServerUserName != null) {
				SharedPreferences loginpreff = getSharedPreferences(LOGIN_PREF, MODE_PRIVATE);
				String username = loginpreff.getString(LOGIN_PREF_NAME, "no");
				if (!username.equals("no")) {
					pinET.setText(username);
				}
			}
		}
		
		// Both fields are filled only when a username and a password are both stored; the "no"
		// default marks a missing key.
		if (usernameET!=null && passwordET!=null) {
			SharedPreferences loginpreff = getSharedPreferences(LOGIN_PREF, MODE_PRIVATE);
			String username = loginpreff.getString(LOGIN_PREF_NAME, "no");
			String password = loginpreff.getString(LOGIN_PREF_PASS, "no");
			if (!username.equals("no") && !password.equals("no")) {
				usernameET.setText(username);
				passwordET.setText(password);
			}
		}
		
		// The PIN flow. It rejects empty input, shows the spinner, remembers PIN as the login
		// method, rebuilds paramHash with the API credentials, the code and macId, then calls
		// checkLoginVolley. The text is not trimmed, so spaces are sent as typed.
		pinBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (pinET.getText().toString().equals("") || pinET.getText().toString().isEmpty()) {
					Toast.makeText(MainActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
				} else {
					if (loadingLayout!=null) {
						loadingLayout.setVisibility(View.VISIBLE);
					}
					
					SharedPreferences pref = MainActivity.this.getSharedPreferences(LOGIN_PREF, MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(LOGIN_PREF_VIA, LOGIN_PREF_VIA_PIN);
					editor.commit();
					
					paramHash = new HashMap<>();
					paramHash.clear();
					paramHash.put("api_username", Constants.apiUserName);
					paramHash.put("api_password", Constants.apiPassword);
					paramHash.put("activation_code", pinET.getText().toString());
					paramHash.put("mac_address", macId);
					
					checkLoginVolley();
				}
				
			}
		});
		
		// The username flow. The trimmed credentials go into Constants and LOGIN_PREF before the
		// request is sent, so they stay stored even if the login then fails. It skips
		// checkLoginVolley and posts straight to the player API.
		userpassBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					if (usernameET.getText().toString().equals("") || usernameET.getText().toString().isEmpty()
							|| passwordET.getText().toString().equals("") || passwordET.getText().toString().isEmpty()) {
						Toast.makeText(MainActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
					} else {
						if (loadingLayout!=null) {
							loadingLayout.setVisibility(View.VISIBLE);
						}

						SharedPreferences pref = MainActivity.this.getSharedPreferences(LOGIN_PREF, MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(LOGIN_PREF_VIA, LOGIN_PREF_VIA_UP);
						editor.commit();
						
						// The emptiness check above runs on the untrimmed text. A field holding
						// only spaces passes it and is sent as an empty string.
						String username = usernameET.getText().toString().trim();
						String password = passwordET.getText().toString().trim();
						
						Constants.ServerUserName = username;
						Constants.ServerPassword = password;
						
						SharedPreferences prefedi = MainActivity.this.getSharedPreferences(LOGIN_PREF, MODE_PRIVATE);
						SharedPreferences.Editor editori = prefedi.edit();
						editori.putString(LOGIN_PREF_NAME, Constants.ServerUserName);
						editori.putString(LOGIN_PREF_PASS, Constants.ServerPassword);
						editori.commit();
						
						paramHash = new HashMap<>();
						paramHash.clear();
						paramHash.put("username", Constants.ServerUserName);
						paramHash.put("password", Constants.ServerPassword);
						
						checkOrgLoginVolley();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}//End OnCreate

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// The drawable name comes from the settings file, with "main_bg2" as the default.
			// getIdentifier returns 0 when no drawable has that name.
			SharedPreferences sharedPref = getSharedPreferences(SettingFragment.sharedPrefName, Context.MODE_PRIVATE);
			String backGStr = sharedPref.getString(SettingFragment.sharedPrefBackGround, "main_bg2");
			setBackGround(getResources().getIdentifier(backGStr, "drawable", getPackageName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the drawable with Glide and sets it as the root background. The setting-background
	 * color stands in while loading and after a failure. onLoadCleared does nothing, so the last
	 * drawable stays on the view.
	 */
	public void setBackGround(int resID) {
		try {
			Glide.with(this)
					.load(resID)
					.into(new CustomTarget<Drawable>() {
						@Override
						public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

							mainBack.setBackground(resource);
						}

						@Override
						public void onLoadStarted(@Nullable Drawable placeholder) {
							mainBack.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorSettingBackground));
						}

						@Override
						public void onLoadFailed(@Nullable Drawable errorDrawable) {
							mainBack.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorSettingBackground));
						}

						@Override
						public void onLoadCleared(@Nullable Drawable placeholder) {

						}
					});
		} catch (Exception e) {
			try {
				mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Delegates to Launcher only on tablets; onCreate already checks tabletSize, and the check is
	 * repeated here for other callers.
	 */
	public void hideActionBar() {
		if (tabletSize) {
			Launcher.hideActionBar(this);
		}
	}

	/**
	 * Sends the activation request. On a "result" of success (any case), it stores the returned
	 * username in LOGIN_PREF but keeps the password only in Constants, then rebuilds paramHash and
	 * chains to checkOrgLoginVolley with the spinner still showing. Otherwise it toasts the
	 * server's "message". Parse failures and network errors hide the spinner.
	 */
	private void checkLoginVolley() {

		JsonObjectRequest jsonObjectRequest =
				new JsonObjectRequest(
					Request.Method.POST,
					Constants.loginURL,
					new JSONObject(paramHash),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {

								Log.d(TAG, "onResponse: " + response.optString("result"));
								if (response.getString("result").equalsIgnoreCase("success")) {

									JSONObject jsonObject = response.getJSONObject("logindetails");

									Constants.ServerUserName = jsonObject.getString("username");
									Constants.ServerPassword = jsonObject.getString("password");

									SharedPreferences pref = getSharedPreferences(LOGIN_PREF, MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putString(LOGIN_PREF_NAME, Constants.ServerUserName);
									editor.commit();

									paramHash = new HashMap<>();
									paramHash.clear();
									paramHash.put("username", Constants.ServerUserName);
									paramHash.put("password", Constants.ServerPassword);

									checkOrgLoginVolley();

								} else {
									cancelLoading();

									String message = response.getString("message");
									Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								cancelLoading();
							}

						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(TAG, "Error: " + error.getMessage());
							cancelLoading();
						}
					}) {
				// This is for Headers If You Needed
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/json; charset=utf-8");
					return params;
				}
			};

		jsonObjectRequest.setTag(TAG);

		// 10 s timeout with 2 retries. With the default backoff multiplier of 1, the timeout
		// doubles each retry (10 s, 20 s, 40 s), so a dead server takes about 70 s to reach the
		// error listener.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// With caching off, every attempt goes to the server instead of reusing an earlier answer.
		jsonObjectRequest.setShouldCache(false);

		requestQueue.add(jsonObjectRequest);
	}


	
	/**
	 * Checks the account on ServerName + playerApiURLIs with a form POST. A user_info.auth of "0"
	 * means the PIN was not found. A status of "Expired" (any case) means it has expired. Anything
	 * else stores the formatted expiry date and moves on to SecondActivationActivity. A missing
	 * key throws, and the outer catch then hides the spinner without a message.
	 */
	private void checkOrgLoginVolley() {

		StringRequest loginRequest = new StringRequest(Request.Method.POST, Constants.ServerName + Constants.playerApiURLIs,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jobj = new JSONObject(response);

						jobj = jobj.getJSONObject("user_info");

						if (jobj.getString("auth").equals("0")) {
							cancelLoading();

							Toast.makeText(MainActivity.this, "Pin Not Found...", Toast.LENGTH_LONG).show();
							
						} else {
							if (jobj.getString("status").equalsIgnoreCase("Expired")) {

								cancelLoading();

								Toast.makeText(MainActivity.this, "Pin Is Expired...", Toast.LENGTH_LONG).show();
								
							} else {
								try {
									Calendar cal = Calendar.getInstance(Locale.ENGLISH);
									// exp_date is read as seconds since the epoch and multiplied
									// into milliseconds, for example "86400" → 86,400,000 ms. A
									// non-numeric value throws, is caught, and leaves
									// devExpiryDate unchanged, but navigation still happens.
									cal.setTimeInMillis(Long.parseLong(jobj.getString("exp_date"))*1000);
									
									// Calendar.getInstance uses the device's default time zone, so
									// the stored text is local time.
									CharSequence dateString = DateFormat.format("dd MMM yyyy HH:mm", cal);
									
									Constants.devExpiryDate = dateString.toString();

								} catch (Exception e) {
									e.printStackTrace();
								}

								cancelLoading();

								// finish() takes this screen off the back stack, so Back from the
								// next screen does not return here.
								Intent intent = new Intent(MainActivity.this, SecondActivationActivity.class);
								startActivity(intent);
								finish();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						cancelLoading();
					}

				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					cancelLoading();

					Log.d("mylog", "Volley error : " + error.toString());
				}
			}){

			@Override
			protected Map<String, String> getParams() {
				// A copy of paramHash is returned. Returning null makes Volley send no body.
				if (paramHash == null) return null;

				Map<String, String> params = new HashMap<String, String>();

				for (String key : paramHash.keySet()) params.put(key, paramHash.get(key));

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Matches the form-encoded body that StringRequest builds from getParams.
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}

		};

		loginRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		loginRequest.setShouldCache(false);

		requestQueue.add(loginRequest);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the queue halts its dispatchers, so queued requests are not processed once the
		// activity is gone.
		destroying = true;
		requestQueue.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Menu key starts an update check. The event still goes to super, so default handling
		// also runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			// The server gets the installed version in the URL and decides from it whether an
			// update exists.
			String url = Constants.updateURL + Constants.softwareVersion;

			try {
				fetchUpdateInfo(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set from the update response's "file" field. It is read later, when Update is clicked or the
	 * storage permission is granted.
	 */
	String updateApkUrl = "";

	@TargetApi(Build.VERSION_CODES.M)
	private void requestUpdatePerms() {
		String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE" };

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(perms, UPDATE_REQUEST_CODE);
		}
	}

	/**
	 * Returns false at the first permission that is not granted, and true only when every listed
	 * permission is granted.
	 */
	private boolean hasPermissions() {
		String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE" };

		for (String perm : perms){
			int res = checkCallingOrSelfPermission(perm);
			if (!(res == PackageManager.PERMISSION_GRANTED)){
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant dismisses the update dialog and starts the download. After a denial, the toast
		// shows only when the system says a rationale should be shown, which is not the case once
		// "don't ask again" is chosen.
		if (requestCode == UPDATE_REQUEST_CODE) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				if (alertDialog.isShowing() && alertDialog!=null) alertDialog.dismiss();
				frontinstall = new frontInstallApplication(this);
				frontinstall.execute(updateApkUrl);

			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * GETs the update info. A trimmed body of "[]" ends the check quietly. Otherwise the body is
	 * parsed as JSON, its "file" URL is saved, and a dialog is shown and kept in alertDialog so
	 * the permission callback can dismiss it. Network and parse errors are only printed.
	 */
	private void fetchUpdateInfo(String requestUrl) {

		StringRequest stringRequest = new StringRequest(Request.Method.GET, requestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String ResponseString = response.trim();
						// "[]" means no update is available
						if (!ResponseString.equals("[]")) {

							try {

								JSONObject jsonUpdate = new JSONObject(response);
								updateApkUrl = jsonUpdate.getString("file");

								AlertDialog.Builder builder1;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									builder1 = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
								} else {
									builder1 = new AlertDialog.Builder(MainActivity.this);
								}
								builder1.setMessage("Update is available to download. Download the latest version you will get the latest features, improvements and bug fixes.\n");
								builder1.setCancelable(true);
								builder1.setPositiveButton(
										"Update",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {

												if (hasPermissions()) {

													if (alertDialog.isShowing() && alertDialog!=null) alertDialog.dismiss();
													frontinstall = new frontInstallApplication(MainActivity.this);
													frontinstall.execute(updateApkUrl);

												} else requestUpdatePerms();
											}
										});

								builder1.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												if (alertDialog.isShowing() && alertDialog!=null) alertDialog.dismiss();
											}
										});

								alertDialog = builder1.create();

								try {
									alertDialog.show();
								} catch (Exception e) {
									e.printStackTrace();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});


		requestQueue.add(stringRequest);
	}
	
	/**
	 * Picks the largest unit below the size and formats with at most two fraction digits. For
	 * example, 500 → "500 Byte(s)", 1536 → 1536/1024 = "1.5 KB", 1,234,567 → 1.1774 → "1.18 MB".
	 * DecimalFormat follows the default locale for separators.
	 */
	public static String bytes2String(long sizeInBytes) {
        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);

        try {
            if( sizeInBytes < SPACE_KB ) {
                return nf.format(sizeInBytes) + " Byte(s)";
            } else if( sizeInBytes < SPACE_MB ) {
                return nf.format(sizeInBytes/SPACE_KB) + " KB";
            } else if( sizeInBytes < SPACE_GB ) {
                return nf.format(sizeInBytes/SPACE_MB) + " MB";
            } else if( sizeInBytes < SPACE_TB ) {
                return nf.format(sizeInBytes/SPACE_GB) + " GB";
            } else {
                return nf.format(sizeInBytes/SPACE_TB) + " TB";
            }
        } catch (Exception e) {
            return sizeInBytes + " Byte(s)";
        }
    }

    /**
     * Written by the download thread and read by onProgressUpdate on the UI thread to build the
     * "done/total" label.
     */
    long downloadedsize;
    long filesize;

    /**
     * Downloads the update APK. onPreExecute shows a non-cancelable 0–100 progress dialog.
     * doInBackground streams the file and opens the installer. Progress updates drive the bar, and
     * onPostExecute or onCancelled closes the dialog.
     */
    @SuppressWarnings("deprecation")
	class frontInstallApplication extends AsyncTask<String, String, String> {

        ProgressDialog dialog;
        Context icont;

        public frontInstallApplication(Context contex) {
            icont = contex;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(icont);
            dialog.setMessage("Downloading..");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);

            // Any dismissal, including the one in onPostExecute, calls cancel(true) on the task in
            // frontinstall; cancelling an AsyncTask that has already finished has no effect.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    if (null != frontinstall) {
                        frontinstall.cancel(true);
                    }
                    Log.d(TAG, "onDismiss: called.");
                }
            });

            try {
                dialog.show();
            } catch (Exception e) {
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("GET");
                con.connect();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = con.getContentLength();
                filesize = fileLength;
                // Without a content length no percentage can be computed, so this returns "shut"
                // before any file is created, and onPostExecute shows the failure toast.
                if (fileLength == -1) return "shut";

                String dir = getExternalFilesDir(null) + "/download/";

                File mydir = new File(dir);
                mydir.mkdirs();

                String fileName = "app.apk";
                File outputFile = new File(mydir, fileName);
                // Removes an earlier app.apk, so the installer always gets the file from this
                // download.
                if (outputFile.exists()) outputFile.delete();

                // try-with-resources closes both streams on normal end, on break and on
                // exceptions.
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     InputStream is = con.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    long total = 0;
                    int len = 0;
                    downloadedsize = 0;
                    while ((len = is.read(buffer)) != -1) {
                        // Cancellation is checked once per chunk of up to 1024 bytes. Breaking
                        // leaves a partial file, but the installer step below checks isCancelled
                        // again and is skipped.
                        if (isCancelled()) break;

                        total += len;
                        downloadedsize += len;

                        // Long arithmetic avoids overflow on large files; for example, 5,120 of
                        // 20,480 bytes gives 512,000 / 20,480 = 25.
                        publishProgress(""+(int)((total*100)/fileLength));
                        fos.write(buffer, 0, len);
                    }
                }

                // Launch the package installer for the downloaded APK
                if (!isCancelled()) {
                    // From Android N on, the installer must get a content URI from FileProvider,
                    // and the read grant lets it open the file. The authority string must match
                    // the app's provider entry. Older versions take a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        Uri apkUri = FileProvider.getUriForFile(
                            MainActivity.this,
                            "com.rallerel.starsat.provider",
                            new File(dir, "app.apk"));
                        i.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);
                    } else {
                        File apkFile = new File(dir, "app.apk");
                        Uri apkUri = Uri.fromFile(apkFile);
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(installIntent);
                    }
                }

                // A non-null path that is not "shut" tells onPostExecute the download succeeded,
                // so no toast appears; the installer has already been started.
                return dir;
            } catch (Exception e) {
                // Any exception becomes null, which onPostExecute turns into the failure toast.
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            try {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            } catch (Exception e) {
                Log.d("Bala", "exception in oncancelled of asynk " + e.getLocalizedMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the percent string from doInBackground. The label reads, for example,
            // "1.5 MB/20 MB".
            dialog.setProgressNumberFormat(bytes2String(downloadedsize)+"/"+bytes2String(filesize));
            dialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception e) {
                Log.d("Bala", "Exception in on post execute . " + e.getLocalizedMessage());
            }

            // A null result and "shut" both lead to the same failure toast.
            if (result == null || result.equalsIgnoreCase("null") || result.isEmpty()) {
                Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            } else if (result != null && result.equals("shut")) {
                Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the spinner; called on every failure path and just before moving to the next screen.
     */
    private void cancelLoading() {
		try {
			if (loadingLayout != null) {
				loadingLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a short text message from a URL and shows it in an "Ok" dialog. Null results, empty
	 * results and results starting with <!DOCTYPE give a "No Result Found" toast instead.
	 */
	private class downloadInformationTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... sUrl) {

			try {
				URL url = new URL(sUrl[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// The fixed 100,000-byte buffer caps the message; anything past it is never read.
				byte data[] = new byte[100000];
				int count = 0;
				int totalcount = 0;
				int reqsize = data.length;
				// Reads until the buffer is full (reqsize reaches 0) or read returns 0 or -1 at
				// end of stream. The bytes are then decoded with the platform default charset.
				while ((reqsize > 0) && ((count = connection.getInputStream().read(data, totalcount, data.length - totalcount)) > 0)) {
					totalcount += count;
					reqsize -= count;
				}

				connection.disconnect();
				return (new String(data, 0, totalcount));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return (null);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null && !result.isEmpty() && !result.startsWith("<!DOCTYPE")) {

					String trimmed = result.trim();
					// Strip the first and last character around the message
					String message = trimmed.substring(1, trimmed.length()-1);
					if (!result.isEmpty()){
						AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);

						builder1.setMessage(message);
						builder1.setCancelable(true);
						builder1.setPositiveButton(
								"Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											if (alertDialogIp != null && alertDialogIp.isShowing()) alertDialogIp.dismiss();
										} catch (Exception e) {
										}
									}
								});

						// Kept in a field so the Ok button can dismiss it.
						alertDialogIp = builder1.create();
						alertDialogIp.show();
					}
				} else {
					Toast.makeText(MainActivity.this, "No Result Found...", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.d("Bala", "exception in check if any " + e.getLocalizedMessage());
			}
		}
	}
}//End MainClass
