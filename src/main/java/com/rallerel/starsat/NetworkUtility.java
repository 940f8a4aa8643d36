/*
 * Lists the hardware addresses of all network interfaces that report one, each as colon-separated
 * uppercase hex, in the order the system enumerates the interfaces.
 */
package com.rallerel.starsat;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public class NetworkUtility {

	public static String[] getMacAddresses(Context context) throws Exception {
		ArrayList<String> macs = new ArrayList<>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (mac == null || mac.length == 0) continue;

			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) sb.append(':');
				// Bytes 0x0A and 0xFF give "0A:FF".
				sb.append(String.format("%02X", b));
			}
			macs.add(sb.toString());
		}
		return macs.toArray(new String[0]);
	}
}
