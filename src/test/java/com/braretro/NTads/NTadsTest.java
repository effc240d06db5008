/*
 * Tests NTads under Robolectric, mostly by reading the lines it logs through ShadowLog and by
 * checking banner view visibility. Before each test, the activity is set up as in the example, and
 * the fields of the NTBanners and NTFulls singletons are cleared, because those objects keep their
 * state from one test to the next. Timing tests first wait for the background timer's "Tick" log
 * line, then call timer1s_tick directly to count ticks exactly. FakeAd tests NTBanners and NTFulls
 * without any network.
 */
package com.braretro.NTads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.braretro.NTads.NTads.AdType;
import com.braretro.NTads.NTads.NTAd;
import com.braretro.NTads.NTads.NTBanners;
import com.braretro.NTads.NTads.NTFulls;
import com.google.android.gms.ads.InterstitialAd;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NTadsTest {
	/**
	 * One AdMob network with a primary banner on unit-b and a full ad on unit-f; tests edit it
	 * with replace().
	 */
	static final String ADMOB = "<network name=\"admob\"><banner><code>unit-b</code><mode>primary</mode></banner>"
			+ "<full><code>unit-f</code></full></network>";
	/**
	 * One StartApp network with ids 111 and 222, a secondary banner and a full ad.
	 */
	static final String STARTAPP = "<network name=\"startapp\"><pub>111</pub><app>222</app>"
			+ "<banner><mode>secondary</mode></banner><full/></network>";

	NTBanners banners = NTBanners.getInstance();
	NTFulls fulls = NTFulls.getInstance();

	/** The game's part, as in the example; the singletons' state from earlier tests is reset. */
	@Before
	public void startGame() {
		NTads.me = Robolectric.buildActivity(NTadsExample.GameActivity.class).setup().get();
		NTads.getInstance();
		reset();
	}

	/**
	 * Clears both banner slots, the full ads list, the rotation's current ad and any pending full
	 * request, so each test starts with no ads.
	 */
	void reset() {
		NTads.needShowFullAds = false;
		banners.primaryAd = banners.secondaryAd = null;
		banners.selectSecondary = false;
		fulls.ads.clear();
		fulls.current = null;
	}

	void setAds(String codes) {
		NTads.isNativeSetAds = false;
		NTads.NativeSetAds(codes);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs past the stand-in's answer to an ad request. */
	static void idleForAnswer() {
		// One second covers AdRequest's 500 ms answer delay, so every pending load answer arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Returns just after the background timer ticks, so that direct ticks run before its next. */
	static void afterBackgroundTick() throws InterruptedException {
		// Polls the "Ads" log every 2 ms until another Tick line appears; it never returns if no
		// tick is logged.
		int seen = ticks();
		while (ticks() == seen) Thread.sleep(2);
	}

	static int ticks() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
			if (item.msg.startsWith("Tick")) n++;
		return n;
	}

	static void tick(int times) {
		// Calls the tick directly, then idle() runs whatever the ticks posted.
		for (int i = 0; i < times; i++) NTads.timer1s_tick();
		idle();
	}

	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text)) return true;
		return false;
	}

	static boolean visible(NTAd ad) {
		// Any NTAd other than Admob or StartApp fails this cast.
		View view = ad instanceof NTads.Admob ? ((NTads.Admob) ad).bannerAd : ((NTads.StartApp) ad).bannerAd;
		return view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void setAdsBuildsEachNetworkFromTheConfig() {
		// a mode other than "primary" counts as secondary
		setAds("<ads>" + ADMOB + STARTAPP.replace("secondary", "bottom").replace("<full/>", "<full/><slider/>") + "</ads>");
		assertTrue(banners.primaryAd instanceof NTads.Admob);
		assertTrue(banners.secondaryAd instanceof NTads.StartApp);
		// The expected order puts StartApp's full ad first, although AdMob comes first in the
		// config.
		assertEquals(Arrays.asList(banners.secondaryAd, banners.primaryAd), fulls.ads);
		assertTrue(visible(banners.primaryAd));
		assertFalse(visible(banners.secondaryAd));
		assertTrue(logged("StartApp", "init dev=111 app=222"));
		assertTrue(logged("StartApp", "showSlider"));
	}

	@Test
	public void showAdsShowsAndHidesAndHideReloadsEightTicksLater() throws Exception {
		setAds("<ads>" + ADMOB + STARTAPP + "</ads>");
		NTAd primary = banners.primaryAd;
		// Syncing just after a background tick keeps it from adding to the eight direct ticks
		// below.
		afterBackgroundTick();
		NTads.NativeShowAds(false);
		idle();
		assertFalse(visible(primary));
		assertFalse(visible(banners.secondaryAd));
		// Seven ticks after the hide, the banner stays hidden; the eighth shows the primary again.
		tick(7);
		assertFalse(visible(primary));
		tick(1);
		assertTrue(visible(primary));
		// A hide followed at once by a show leaves the banner visible.
		NTads.NativeShowAds(false);
		NTads.NativeShowAds(true);
		idle();
		assertTrue(visible(primary));
	}

	@Test
	public void reloadEveryTenTicksGoesBackFromSecondaryToPrimary() throws Exception {
		// An empty unit id makes AdRequest fail the primary's load, so once the answer arrives the
		// secondary is showing.
		setAds("<ads>" + ADMOB.replace("unit-b", "") + STARTAPP + "</ads>");
		idleForAnswer();
		assertFalse(visible(banners.primaryAd));
		assertTrue(visible(banners.secondaryAd));
		afterBackgroundTick();
		// Restarts the reload count so that exactly ten direct ticks reach the reload.
		NTads.needReloadAd = 0;
		tick(9);
		assertTrue(visible(banners.secondaryAd));
		tick(1);
		// The reload shows the primary again. Its failure answer is 500 ms away, and idle() does
		// not advance the clock to reach it.
		assertTrue(visible(banners.primaryAd));
		assertFalse(visible(banners.secondaryAd));
	}

	@Test
	public void showFullAdsRotatesAndReloadsAClosedAdmobAd() {
		setAds("<ads>" + ADMOB + STARTAPP + "</ads>");
		idleForAnswer();
		NTads.Admob admob = (NTads.Admob) banners.primaryAd;
		InterstitialAd shown = admob.interstitialAd;
		NTads.NativeShowFullAds();
		// The first request shows StartApp, first in rotation; the next tick shows nothing, since
		// no new request was made.
		tick(1);
		assertTrue(logged("StartApp", "showAd ready=true"));
		tick(1);
		assertFalse(logged("AdMob", "InterstitialAd show"));
		NTads.NativeShowFullAds();
		tick(1);
		assertTrue(logged("AdMob", "InterstitialAd show unit=unit-f"));
		assertFalse(admob.readyFull());
		idleForAnswer();
		assertNotSame(shown, admob.interstitialAd);
		assertTrue(admob.readyFull());
	}

	@Test
	public void getAdsListsFullsInRotationOrderThenBannersOnce() {
		// Two AdMob networks: the full ad comes from the first and the primary banner from the
		// second.
		setAds("<ads><network name=\"admob\"><full><code>unit-f</code></full></network>" + STARTAPP
				+ "<network name=\"admob\"><banner><code>unit-b</code><mode>primary</mode></banner></network></ads>");
		assertEquals(Arrays.asList(fulls.ads.get(0), fulls.ads.get(1), banners.primaryAd), NTads.getAds());
		assertSame(banners.secondaryAd, fulls.ads.get(0));
		reset();
		setAds("<ads>" + ADMOB + STARTAPP + "</ads>");
		// Ads that are both a banner and a full ad are listed once.
		assertEquals(Arrays.asList(banners.secondaryAd, banners.primaryAd), NTads.getAds());
	}

	@Test
	public void testCodesUsePlaceholdersAndNameTheDeviceByMd5OfAndroidId() throws Exception {
		String androidId = "0123456789abcdef";
		Settings.Secure.putString(NTads.me.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		setAds("<ads>" + ADMOB.replace("unit-b", "test").replace("unit-f", "test") + STARTAPP.replace("111", "test") + "</ads>");
		// Uppercase MD5 hex, zero padded to 32 digits by %032X.
		String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(androidId.getBytes())));
		assertTrue(logged("AdMob", "AdView loadAd unit=YOUR_ADMOB_AD_UNIT_ID testDevices=[" + md5 + "]"));
		assertTrue(logged("AdMob", "InterstitialAd loadAd unit=YOUR_ADMOB_AD_UNIT_ID testDevices=[" + md5 + "]"));
		assertTrue(logged("StartApp", "init dev=YOUR_STARTAPP_DEV_ID app=YOUR_STARTAPP_APP_ID"));
	}

	@Test
	public void configsThatBuildNothingOrStopEarly() {
		// Text that is not XML; the test expects it to leave no ads and to block the next config.
		setAds("none");
		NTads.NativeSetAds("<ads>" + ADMOB + "</ads>");
		idle();
		assertTrue(NTads.getAds().isEmpty());

		setAds("<ads><network name=\"admob\">");
		assertTrue(logged("Ads", "SET AD ERROR"));
		assertTrue(NTads.getAds().isEmpty());

		// StartApp without pub fails init, and the test expects the AdMob network after it to be
		// dropped as well.
		setAds("<ads>" + STARTAPP.replace("<pub>111</pub>", "") + ADMOB + "</ads>");
		assertTrue(logged("Ads", "INIT AD ERROR"));
		assertTrue(NTads.getAds().isEmpty());

		// With a space between the networks, the test expects only AdMob's full ad and no StartApp
		// banner.
		setAds("<ads>" + ADMOB + " " + STARTAPP + "</ads>");
		assertNull(banners.secondaryAd);
		assertEquals(1, fulls.ads.size());
	}

	/** Records the calls that NTBanners and NTFulls make. */
	static class FakeAd implements NTAd {
		final String name;
		boolean ready;
		/**
		 * Each call is recorded in order, which the tests compare by index.
		 */
		final List<String> calls = new ArrayList<String>();

		FakeAd(String name) { this.name = name; }
		public String getName() { return name; }
		public void show() { calls.add("show"); }
		public void hide() { calls.add("hide"); }
		public void reloadBanner() { calls.add("reload"); }
		public void loadFull() { calls.add("load"); }
		public boolean readyFull() { return ready; }
		public void showFull() { calls.add("showFull"); }
	}

	@Test
	public void bannersSwitchOnPrimaryFailureOnlyAndBackAtReload() {
		FakeAd a = new FakeAd("A"), b = new FakeAd("B"), c = new FakeAd("C");
		banners.add(a, AdType.Primary);
		banners.add(b, AdType.Secondary);
		// Adding a primary shows and reloads it; adding a secondary only hides it.
		assertEquals(Arrays.asList("show", "reload"), a.calls);
		assertEquals(Arrays.asList("hide"), b.calls);

		// A failure of the secondary while the primary is selected changes nothing.
		banners.reloadFail(b);
		idle();
		assertFalse(banners.selectSecondary);
		assertEquals(1, b.calls.size());

		banners.reloadFail(a);
		idle();
		assertEquals(Arrays.asList("hide", "show", "reload"), b.calls);
		assertEquals("hide", a.calls.get(2));
		banners.show();
		assertEquals("show", b.calls.get(3));

		// reload() goes back to the primary: it hides the secondary, then shows and reloads the
		// primary.
		banners.reload();
		assertFalse(banners.selectSecondary);
		assertEquals("hide", b.calls.get(4));
		assertEquals(Arrays.asList("show", "reload"), a.calls.subList(3, 5));

		// A new primary replaces a, which is hidden.
		banners.add(c, AdType.Primary);
		assertEquals("hide", a.calls.get(5));
	}

	@Test
	public void fullsRoundRobinWrapsAndMovesOnWhenNoneIsReady() {
		FakeAd a = new FakeAd("A"), b = new FakeAd("B"), c = new FakeAd("C");
		fulls.add(c);
		fulls.add(b);
		fulls.add(a);
		// The list is [c, b, a]. With current b and only c ready, c is shown and current becomes
		// a. With nothing ready, current still moves on, to b. With a ready, a is shown, current
		// stays b, and b is never shown.
		fulls.current = b;
		c.ready = true;
		fulls.showFull();
		assertEquals(Arrays.asList("showFull"), c.calls);
		assertSame(a, fulls.current);

		c.ready = false;
		fulls.showFull();
		assertSame(b, fulls.current);

		a.ready = true;
		fulls.showFull();
		assertEquals(Arrays.asList("showFull"), a.calls);
		assertSame(b, fulls.current);
		assertTrue(b.calls.isEmpty());
	}
}
