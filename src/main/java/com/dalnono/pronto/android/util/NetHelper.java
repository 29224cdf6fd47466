/*
 * Reports whether the device has an active network that is connected or connecting.
 */
package com.dalnono.pronto.android.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetHelper {
	public static boolean isOnline(Context c){
		boolean result = false;
		try {
			ConnectivityManager mgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing active network makes this call throw, which is caught below so the result
			// stays false.
			result = mgr.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (NullPointerException e){
			// no active network: treated as offline
		}
		return result;
	}
}
