// Stand-in for the StartApp SDK's entry point: it only logs the ids that it is given.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
	public static void init(Context context, String devId, String appId, boolean returnAds) {
		Log.d("StartApp", "init dev=" + devId + " app=" + appId + " returnAds=" + returnAds);
	}
}
