// Stand-in for AdMob's ad listener: the callbacks that NTads overrides, with empty bodies.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdClosed() {}
}
