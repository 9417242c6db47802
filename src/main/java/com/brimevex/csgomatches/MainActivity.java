/*
 * Shows the match previews and starts their loading. onUpdate shows an interstitial ad, or marks
 * one to show once it loads, and starts a MatchRequester that later hands its list to loadMatches.
 * Each preview gets a WebView and a button that opens MatchActivity with the match fields as
 * extras. The odds toggle decides both which HTML variant each preview shows and whether odds are
 * passed on. SHOW_AD is shared with the ad listener, so an ad requested before it finished loading
 * is still shown later.
 */
package com.brimevex.csgomatches;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends ActionBarActivity {

	/**
	 * Intent extra key. CSGOService sets it so that opening from the notification loads matches,
	 * and an ad, at once.
	 */
	static final String RUN_AD_ON_LOAD = "RunAd";

	/**
	 * Set when an ad is wanted but not loaded yet; onAdLoaded shows it and onAdOpened clears it.
	 */
	static boolean SHOW_AD = false;	
	InterstitialAd ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ad = new InterstitialAd(this);
		ad.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		AdRequest r = new AdRequest.Builder().build();
		ad.loadAd(r);
		ad.setAdListener(new AdListener() {
			public void onAdClosed() {
				super.onAdClosed();
				// Preloads the next ad so a later update can show one at once.
				AdRequest r = new AdRequest.Builder().build();
				ad.loadAd(r);
			}

			public void onAdOpened() {
				super.onAdOpened();
				SHOW_AD = false;
			};

			public void onAdLoaded() {
				if (SHOW_AD)
					ad.show();
				super.onAdLoaded();
			};

		});
		// Passing null works because onUpdate never reads its view.
		if (getIntent().getBooleanExtra(RUN_AD_ON_LOAD, false))
			onUpdate(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Clears the container first, so a refresh replaces the previews instead of appending to them.
	 */
	public void loadMatches(ArrayList<Match> matches) {
		((LinearLayout) this.findViewById(R.id.match_preview_container))
				.removeAllViews();
		for (Match m : matches) {
			((LinearLayout) this.findViewById(R.id.match_preview_container))
					.addView(createMatchView(m));
		}
	}

	public void onUpdate(View view) {
		if (ad.isLoaded())
			ad.show();
		else
			SHOW_AD = true;
		// Skips a new request while one is still in its background step, so presses during loading
		// only trigger the ad.
		if (!MatchRequester.RUNNING) {
			if (isOnline()) {
				Toast.makeText(getApplicationContext(), "Loading Matches",
						Toast.LENGTH_SHORT).show();
				MatchRequester requester = new MatchRequester(this);
				requester.execute();
			} else {
				Toast.makeText(getApplicationContext(),
						"No Internet Connection", Toast.LENGTH_LONG).show();
			}
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return ni != null && ni.isConnected();
	}

	public void launchMatchActivity(Match m) {
		Intent intent = new Intent(this, MatchActivity.class);
		intent.putExtra(MatchActivity.TEAM_ONE, m.getTeamOne());
		intent.putExtra(MatchActivity.TEAM_TWO, m.getTeamTwo());
		intent.putExtra(MatchActivity.TEAM_ONE_URL, m.getTeamOneURL());
		intent.putExtra(MatchActivity.TEAM_TWO_URL, m.getTeamTwoURL());
		// Odds are added only when the toggle is on; MatchActivity checks for this extra to decide
		// whether to show them.
		if (((ToggleButton) this.findViewById(R.id.odds_button)).isChecked()) {
			intent.putExtra(MatchActivity.ODDS, String.valueOf(m.getOdds()));
		}
		intent.putExtra(MatchActivity.MATCH_URL, m.getMatchPageUrl());
		intent.putExtra(MatchActivity.TIME, m.getTime());
		// Calendar fields are sent as strings because MatchActivity reads them with getStringExtra
		// and parses them. AM_PM is 0 for AM and 1 for PM.
		intent.putExtra(MatchActivity.DAY,
				String.valueOf(m.getCalendar().get(Calendar.DAY_OF_YEAR)));
		intent.putExtra(MatchActivity.HOUR,
				String.valueOf(m.getCalendar().get(Calendar.HOUR_OF_DAY)));
		intent.putExtra(MatchActivity.MINUTE,
				String.valueOf(m.getCalendar().get(Calendar.MINUTE)));
		intent.putExtra(MatchActivity.APM,
				String.valueOf(m.getCalendar().get(Calendar.AM_PM)));
		startActivity(intent);
	}

	public LinearLayout createMatchView(Match match) {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.match_preview_layout, null);
		// The asset base URL lets the style.css link in the match HTML resolve to the app's
		// bundled asset.
		if (((ToggleButton) this.findViewById(R.id.odds_button)).isChecked()) {
			((WebView) layout.findViewById(R.id.webview)).loadDataWithBaseURL(
					"file:///android_asset/", match.getHtml(), "text/html",
					"UTF-8", null);
		} else {
			((WebView) layout.findViewById(R.id.webview)).loadDataWithBaseURL(
					"file:///android_asset/", match.getHtmlNoOdds(),
					"text/html", "UTF-8", null);
		}
		((Button) layout.findViewById(R.id.match_button))
				.setOnClickListener(new MatchClickListener(match));
		return layout;
	}

	/**
	 * Binds one Match to its preview button, so a click opens that match's page.
	 */
	public class MatchClickListener implements View.OnClickListener {
		Match match;

		public MatchClickListener(Match match) {
			this.match = match;
		}

		@Override
		public void onClick(View v) {
			launchMatchActivity(match);
		}
	}
}
