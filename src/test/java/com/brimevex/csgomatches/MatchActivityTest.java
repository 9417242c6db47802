/*
 * Tests MatchActivity, the page for one match, under Robolectric. Each test sets the default time
 * zone to London, serves three matches through a MatchSite and starts MainActivity, and stop()
 * restores both. open() loads the list once, presses a row's button, and builds MatchActivity from
 * the intent MainActivity started, so the page gets exactly the extras the list sends. The tests
 * check the page's text, the asynchronously loaded pictures, the alarm and link intents, and the
 * banner ad fragment's lifecycle.
 */
package com.brimevex.csgomatches;

import static com.brimevex.csgomatches.MainActivityTest.serve;
import static com.brimevex.csgomatches.MainActivityTest.update;
import static com.brimevex.csgomatches.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.AlarmClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.ads.AdSize;

import site.MatchSite;

@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {

	MatchSite site;
	MainActivity main;
	/**
	 * The default zone is saved so that stop() can put it back after start() changes it.
	 */
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void start() throws Exception {
		// London is an hour behind CET all year, so the page's 20:30 CET shows as 7:30 PM.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		MatchRequester.RUNNING = false;
		// 20:30 CET becomes 7:30 PM, and 13:05 CET becomes 12:05 PM. "ago" marks match 1202 as
		// started.
		site = serve(Files.createTempFile("matches", ".txt"), "1204|2 hours from now|20:30|NiP|62|fnatic\n"
				+ "1203|2 days from now|13:05|G2|50|FaZe\n" + "1202|20 minutes ago|17:30|Virtus.pro|35|Liquid\n");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() throws Exception {
		site.close();
		TimeZone.setDefault(zone);
	}

	/** Presses the button of the given row of the list, loaded once, and opens the match page it asks for. */
	MatchActivity open(int row) throws Exception {
		LinearLayout list = (LinearLayout) main.findViewById(R.id.match_preview_container);
		// The list loads only on the first open in a test, and later opens reuse its rows.
		if (list.getChildCount() == 0)
			update(main);
		list.getChildAt(row).findViewById(R.id.match_button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MatchActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
	}

	static String text(MatchActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static BitmapDrawable picture(MatchActivity page, int id) {
		return (BitmapDrawable) ((ImageView) page.findViewById(id)).getDrawable();
	}

	@Test
	public void matchPageShowsTeamsPicturesOddsTimeAlarmAndLink() throws Exception {
		((ToggleButton) main.findViewById(R.id.odds_button)).setChecked(true);
		MatchActivity page = open(0);
		assertEquals("NiP vs fnatic", text(page, R.id.match_title));
		assertEquals("NiP", text(page, R.id.team_one));
		assertEquals("fnatic", text(page, R.id.team_two));
		assertEquals("62%", text(page, R.id.team_one_odds));
		assertEquals("38%", text(page, R.id.team_two_odds));
		// The bar's progress equals team one's odds, 62.
		assertEquals(62, ((ProgressBar) page.findViewById(R.id.team_percent)).getProgress());
		assertEquals("7:30 PM", text(page, R.id.time));
		// Pictures load asynchronously, so the test waits for team two's bitmap before checking
		// both.
		waitFor(() -> picture(page, R.id.team_pic_two) != null && picture(page, R.id.team_pic_two).getBitmap() != null);
		assertNotNull(picture(page, R.id.team_pic_one).getBitmap());
		assertNotNull(picture(page, R.id.team_pic_two).getBitmap());

		page.findViewById(R.id.time_button).performClick();
		Intent alarm = shadowOf(page).getNextStartedActivity();
		assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
		assertEquals("NiP vs fnatic", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
		// 20:30 CET is 19:30 in London, so the alarm's hour is 19 and its minutes are 30, in
		// 24-hour form.
		assertEquals(19, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
		assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
		assertTrue(alarm.hasExtra(AlarmClock.EXTRA_DAYS));

		page.findViewById(R.id.csgl_link).performClick();
		Intent link = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://csgolounge.com/match?m=1204"), link.getData());
	}

	@Test
	public void matchPageRules() throws Exception {
		// odds off: none shown; "2 days from now" moves the alarm's day on by two; noon is 12; minutes padded
		int today = Integer.parseInt(open(0).getIntent().getStringExtra(MatchActivity.DAY));
		MatchActivity later = open(1);
		// With odds off, the odds text is empty and the bar stays at 0.
		assertEquals("", text(later, R.id.team_one_odds));
		assertEquals(0, ((ProgressBar) later.findViewById(R.id.team_percent)).getProgress());
		assertEquals("12:05 PM", text(later, R.id.time));
		later.findViewById(R.id.time_button).performClick();
		Calendar day = Calendar.getInstance();
		// Calendar carries the two added days past the year's end. The alarm's EXTRA_DAYS must
		// equal the resulting day of year.
		day.set(Calendar.DAY_OF_YEAR, today);
		day.add(Calendar.DAY_OF_YEAR, 2);
		assertEquals(day.get(Calendar.DAY_OF_YEAR), shadowOf(later).getNextStartedActivity()
				.getIntExtra(AlarmClock.EXTRA_DAYS, -1));

		// a started match shows "Started"; a team with no picture gets none
		MatchActivity started = open(2);
		assertEquals("Started", text(started, R.id.time));
		waitFor(() -> picture(started, R.id.team_pic_two) != null && picture(started, R.id.team_pic_two).getBitmap() != null);
		assertNull(picture(started, R.id.team_pic_one).getBitmap());
	}

	@Test
	public void bannerAdIsAskedForAndFollowsTheFragmentsLifecycle() {
		// The intent is built by hand with three extras, so the page opens without loading the
		// list.
		Intent intent = new Intent().putExtra(MatchActivity.TEAM_ONE, "NiP").putExtra(MatchActivity.TEAM_TWO, "G2")
				.putExtra(MatchActivity.TIME, "1 hour ago");
		ActivityController<MatchActivity> controller = Robolectric.buildActivity(MatchActivity.class, intent).setup();
		MatchActivity.AdFragment fragment = (MatchActivity.AdFragment) controller.get().getFragmentManager()
				.findFragmentById(R.id.ad_fragment);
		assertEquals(AdSize.BANNER, fragment.adView.getAdSize());
		assertTrue(fragment.adView.isLoading());
		// Runs the full lifecycle. After destroy, the fragment is no longer added.
		controller.pause().resume().pause().stop().destroy();
		assertFalse(fragment.isAdded());
	}
}
