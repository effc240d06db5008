// Stand-in for StartApp's full-screen ad: ready after loadAd() until showAd() uses the ad up.
// No ad is fetched or drawn.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class StartAppAd {
	private boolean ready = false;

	public StartAppAd(Context context) {}

	public void loadAd() {
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public void showAd() {
		Log.d("StartApp", "showAd ready=" + ready);
		ready = false;
	}

	public static void showSlider(Activity activity) {
		Log.d("StartApp", "showSlider");
	}
}
