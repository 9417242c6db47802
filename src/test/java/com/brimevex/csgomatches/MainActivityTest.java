/*
 * Tests MainActivity under Robolectric against a MatchSite serving a temp data file. The shared
 * helpers are used by the other test classes as well. serve() starts the site, waitFor() pumps the
 * main looper while background loads finish, update() presses Update and waits for its two toasts,
 * and markup() reads a row's rendered HTML. start() resets MatchRequester.RUNNING before each test
 * and launches a fresh activity, and stop() closes the site.
 */
package com.brimevex.csgomatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import site.MatchSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Lines follow MatchSite's format, id|when|HH:MM|team one|odds|team two. Three lines say
	 * "ago", so the third started match is 1200, and the list keeps five rows and drops 1199.
	 */
	static final String MATCHES = "1204|2 hours from now|20:00|NiP|62|fnatic\n"
			+ "1203|2 days from now|18:05|G2|50|FaZe\n" + "1202|20 minutes ago|17:30|Liquid|35|Astralis\n"
			+ "1201|1 hour ago|16:00|NiP|48|fnatic\n" + "1200|3 hours ago|14:00|Astralis|55|Cloud9\n"
			+ "1199|5 hours ago|12:00|FaZe|41|G2\n";

	MatchSite site;
	Path data;
	MainActivity activity;

	/** Serves the given matches from a data file of this test's own. */
	static MatchSite serve(Path data, String matches) throws Exception {
		Files.write(data, matches.getBytes(StandardCharsets.UTF_8));
		return new MatchSite(data);
	}

	/** Runs the main looper until done holds, for at most thirty seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 1500 rounds of 20 ms is thirty seconds. On timeout it returns without failing, and the
		// caller's assertions report the problem. Idling after each sleep runs the callbacks that
		// background work posted to the main thread.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Presses Update and waits for the load's toast. */
	static void update(MainActivity activity) throws InterruptedException {
		// Counting from the current total keeps toasts from earlier updates in the same test from
		// ending the wait. Each load shows two toasts.
		int before = ShadowToast.shownToastCount();
		activity.findViewById(R.id.update_button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() >= before + 2);
	}

	static String markup(LinearLayout row) {
		// Reads back the HTML last given to the row's WebView through loadDataWithBaseURL.
		return shadowOf((WebView) row.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Before
	public void start() throws Exception {
		// The flag is static, so it is cleared here so that onUpdate does not skip the load.
		MatchRequester.RUNNING = false;
		data = Files.createTempFile("matches", ".txt");
		site = serve(data, MATCHES);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() throws Exception {
		site.close();
	}

	@Test
	public void startShowsUpdateOddsEmptyListAndSettingsMenu() {
		assertEquals("Update", ((Button) activity.findViewById(R.id.update_button)).getText().toString());
		ToggleButton odds = (ToggleButton) activity.findViewById(R.id.odds_button);
		assertFalse(odds.isChecked());
		assertEquals("Odds off", odds.getText().toString());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.match_preview_container)).getChildCount());
		// The PopupMenu only supplies an empty Menu for the activity to inflate into.
		Menu menu = new PopupMenu(activity, odds).getMenu();
		activity.onCreateOptionsMenu(menu);
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(settings));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void updateListsMatchesUpToTheThirdStartedOneWithOddsByTheToggle() throws Exception {
		ToggleButton odds = (ToggleButton) activity.findViewById(R.id.odds_button);
		// The toggle is set before Update, because the odds shown are decided when the rows are
		// built.
		odds.setChecked(true);
		update(activity);
		assertTrue(ShadowToast.showedToast("Loading Matches"));
		assertEquals("5 matches loaded", ShadowToast.getTextOfLatestToast());
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.match_preview_container);
		assertEquals(5, list.getChildCount());
		String first = markup((LinearLayout) list.getChildAt(0));
		// With odds on, the first row shows 62% and 38%, which is 100 - 62, and links the
		// stylesheet. With odds off, the row shows "?" and no percent sign.
		assertTrue(first, first.contains("href=\"style.css\"") && first.contains("NiP")
				&& first.contains("62%") && first.contains("38%"));
		// The fifth row is match 1200, Astralis vs Cloud9.
		assertTrue(markup((LinearLayout) list.getChildAt(4)).contains("Astralis"));

		odds.setChecked(false);
		update(activity);
		first = markup((LinearLayout) list.getChildAt(0));
		assertTrue(first, first.contains("NiP") && first.contains("?") && !first.contains("%"));
	}

	@Test
	public void updateErrorPaths() throws Exception {
		// a press while a load runs starts no second one
		MatchRequester.RUNNING = true;
		// With RUNNING set, a direct call shows no toast, so no load started.
		activity.onUpdate(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
		MatchRequester.RUNNING = false;

		// offline
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is the offline case. The original value is restored afterwards so
		// that the next step can load.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.onUpdate(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);

		// a match page the selectors can't read: the error is toasted and no list is loaded
		Files.write(data, "1204|2 hours from now|20:00|NiP|62|fnatic\n1205|1 hour from now|soon|G2|50|FaZe\n"
				.getBytes(StandardCharsets.UTF_8));
		update(activity);
		String error = ShadowToast.getTextOfLatestToast();
		assertTrue(error, error.contains("NumberFormatException") && error.contains("MatchRequester.doInBackground"));
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.match_preview_container)).getChildCount());
	}

	@Test
	public void interstitialAdIsShownOnLoadAfterAnUpdateAndReloadedWhenClosed() {
		// onUpdate sets SHOW_AD even when the load itself is skipped because RUNNING is true.
		MainActivity.SHOW_AD = false;
		MatchRequester.RUNNING = true;
		activity.onUpdate(null);
		MatchRequester.RUNNING = false;
		assertTrue(MainActivity.SHOW_AD);

		ShadowLog.clear();
		// While SHOW_AD is true, onAdLoaded tries to show the ad, which the SDK logs as not
		// loaded. onAdOpened clears the flag, so the next load shows nothing, and onAdClosed asks
		// for a new ad.
		activity.ad.getAdListener().onAdLoaded();
		assertTrue(adLog("The interstitial has not loaded."));
		activity.ad.getAdListener().onAdOpened();
		assertFalse(MainActivity.SHOW_AD);
		ShadowLog.clear();
		activity.ad.getAdListener().onAdLoaded();
		assertFalse(adLog("The interstitial has not loaded."));

		activity.ad.getAdListener().onAdClosed();
		assertTrue(adLog("Loading already in progress, saving this object for future refreshes."));
	}

	/** Whether the ads SDK logged this message: its show() and loadAd() say so here, where no ad loads. */
	static boolean adLog(String message) {
		// Matches only the "Ads" log tag, and compares whole messages exactly.
		return ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals(message));
	}
}
