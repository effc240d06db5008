// Stand-in for AdMob's ad request. No ad is fetched: a request is logged and answered on the main
// looper a moment later, as a network reply would be, failing only when the ad unit id is empty.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	static final int ERROR_CODE_INVALID_REQUEST = 1;
	static final long ANSWER_DELAY_MS = 500;

	final List<String> testDevices;

	AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	/** Logs the request and posts the answer: loaded runs before listener.onAdLoaded(). */
	void send(String from, String adUnitId, final AdListener listener, final Runnable loaded) {
		Log.d("AdMob", from + " loadAd unit=" + adUnitId + " testDevices=" + testDevices);
		final boolean valid = adUnitId != null && !adUnitId.isEmpty();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!valid) {
					listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
					return;
				}
				if (loaded != null) loaded.run();
				listener.onAdLoaded();
			}
		}, ANSWER_DELAY_MS);
	}

	public static class Builder {
		private final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(testDevices));
		}
	}
}
