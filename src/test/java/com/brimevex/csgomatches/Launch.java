package com.brimevex.csgomatches;

import static com.brimevex.csgomatches.MainActivityTest.markup;
import static com.brimevex.csgomatches.MainActivityTest.waitFor;

import android.widget.LinearLayout;

import java.nio.file.Paths;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.MatchSite;

/**
 * The start: launches MainActivity in its host, Robolectric, with the match site's stand-in serving
 * the data file given as -Dmatches (default stubs/matches.txt), presses Update and prints what the
 * screen then shows. mvn -q test -Dtest=Launch [-Dmatches=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		MatchSite site = new MatchSite(Paths.get(System.getProperty("matches", "stubs/matches.txt")));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.update_button).performClick();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		waitFor(() -> ShadowToast.shownToastCount() >= 2);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.match_preview_container);
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("match: " + Jsoup.parse(markup((LinearLayout) list.getChildAt(i))).text());
		site.close();
	}
}
