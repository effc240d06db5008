/*
 * Runs NTads the way a game would, under Robolectric. When GameActivity is created, it registers
 * itself as NTads.me and then builds the NTads instance. The play test passes the config file's
 * text to NativeSetAds once. It then replays each command word. Each wait lets the main looper run
 * for that many real seconds, so that timer messages posted by NTads are handled. At the end it
 * prints the names from NTads.getAds() and every AdView or Banner in the content view, with its
 * visibility.
 */
package com.braretro.NTads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.banner.Banner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part: its activity hands itself to NTads, then it makes the native calls read
 * from -Dads=FILE (the config) and -Dcalls="show|hide|full|wait N ..." while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class NTadsExample {

	public static class GameActivity extends Cocos2dxActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A device always has an ANDROID_ID; Robolectric has none.
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
			// NTads.me is assigned before NTads.getInstance() runs, the same order the tests use.
			NTads.me = this;
			NTads.getInstance();
		}
	}

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Paths.get throws a NullPointerException when -Dads is not set; trim drops the file's
		// trailing newline.
		NTads.NativeSetAds(new String(Files.readAllBytes(Paths.get(System.getProperty("ads")))).trim());
		// Without -Dcalls this gives one empty word, which matches no command, so only "> " is
		// printed.
		String[] calls = System.getProperty("calls", "").trim().split("\\s+");
		for (int i = 0; i < calls.length; i++) {
			// A wait must be followed by its number; a trailing wait reads past the array and
			// throws.
			System.out.println("> " + calls[i] + (calls[i].equals("wait") ? " " + calls[i + 1] : ""));
			// For "wait 3", runFor(3000) runs, and ++i skips the "3" so that it is not read as a
			// command.
			if (calls[i].equals("show")) NTads.NativeShowAds(true);
			else if (calls[i].equals("hide")) NTads.NativeShowAds(false);
			else if (calls[i].equals("full")) NTads.NativeShowFullAds();
			else if (calls[i].equals("wait")) runFor(Long.parseLong(calls[++i]) * 1000);
		}
		// With 0 ms the do loop still runs once: it sleeps 0 ms and advances the looper 20 ms,
		// which handles what the last command posted.
		runFor(0);
		StringBuilder names = new StringBuilder("NTads.getAds():");
		for (NTads.NTAd ad : NTads.getAds()) names.append(' ').append(ad.getName());
		System.out.println(names);
		printBanners(activity.findViewById(android.R.id.content));
	}

	/** Runs the main looper for ms of real time, so that the timer's messages are handled. */
	private static void runFor(long ms) throws InterruptedException {
		// Each pass sleeps up to 20 ms of real time and advances the looper clock 20 ms. The
		// looper's time therefore follows the wall clock only as closely as the sleeps do.
		long end = System.currentTimeMillis() + ms;
		do {
			Thread.sleep(Math.min(20, ms));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Walks the view tree depth first, reporting a banner before its children.
	 */
	private static void printBanners(View view) {
		if (view instanceof AdView || view instanceof Banner)
			System.out.println("banner on screen: " + view.getClass().getSimpleName()
					+ (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printBanners(((ViewGroup) view).getChildAt(i));
	}
}
