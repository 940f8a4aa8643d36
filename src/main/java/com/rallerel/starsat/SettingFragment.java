/*
 * Names the settings preference file and its background image key.
 */
package com.rallerel.starsat;

public class SettingFragment {

	public static final String sharedPrefName = "settingsprefs";
	public static final String sharedPrefBackGround = "settingsbackground";
}
