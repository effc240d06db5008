// Stand-in for AdMob's banner view: a plain green placeholder at banner height, loading as
// AdRequest says.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private String adUnitId;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(46, 125, 50));
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Ignored; AdMob throws on loadAd without one.
	 */
	public void setAdSize(AdSize adSize) {}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		request.send("AdView", adUnitId, listener, null);
	}
}
