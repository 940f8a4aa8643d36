/*
 * Holds two process-wide lists of JSON objects, categories and channels, which clearAll empties
 * together.
 */
package com.rallerel.starsat;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChannelManager1 {

	public static final ArrayList<JSONObject> categories = new ArrayList<>();
	public static final ArrayList<JSONObject> channels = new ArrayList<>();

	public static void clearAll() {
		categories.clear();
		channels.clear();
	}
}
