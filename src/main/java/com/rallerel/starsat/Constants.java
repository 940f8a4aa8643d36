package com.rallerel.starsat;

public class Constants {

	// Server addresses: the start and the tests point them at the stand-in on this machine
	public static String loginURL = "";
	public static String ServerName = "";
	public static String playerApiURLIs = "player_api.php";
	public static String updateURL = "";

	public static String apiUserName = "";
	public static String apiPassword = "";

	public static String ServerUserName;
	public static String ServerPassword;

	public static String softwareVersion = "";
	/**
	 * LoginTest expects a username login to leave the expiry here as dd MMM yyyy HH:mm, default
	 * locale.
	 */
	public static String devExpiryDate = "";
}
