/*
 * Shows one match's details from the extras MainActivity puts in its intent. onCreate starts two
 * background logo downloads and then fills the text views and buttons in setData. setData shows
 * odds only when that extra exists, and offers an alarm button only for matches that have not
 * started. The nested AdFragment shows a banner ad and forwards the fragment's lifecycle to it.
 */
package com.brimevex.csgomatches;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MatchActivity extends Activity {

	/**
	 * Extra keys shared with MainActivity; every value is sent as a string, including the numeric
	 * ones.
	 */
	public static final String MATCH_URL = "matchURL";
	public static final String TIME = "time";
	public static final String DAY = "day";
	public static final String HOUR = "hour";
	public static final String MINUTE = "minute";
	public static final String APM = "apm";
	public static final String TEAM_ONE = "teamOne";
	public static final String TEAM_TWO = "teamTwo";
	public static final String TEAM_ONE_URL = "teamOneURL";
	public static final String TEAM_TWO_URL = "teamTwoURL";
	public static final String ODDS = "odds";

	Intent intent;
	/**
	 * Filled by DownloadBitmap in the order the downloads complete, not by team.
	 */
	Bitmap teamOnePic;
	Bitmap teamTwoPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_page);
		intent = getIntent();
		// Downloads run alongside setData, so the text shows before the logos arrive.
		new DownloadBitmap((ImageView) findViewById(R.id.team_pic_one),
				intent.getStringExtra(TEAM_ONE_URL)).execute();
		new DownloadBitmap((ImageView) findViewById(R.id.team_pic_two),
				intent.getStringExtra(TEAM_TWO_URL)).execute();
		setData();
	}

	public class DownloadBitmap extends AsyncTask<Void, Void, Bitmap> {

		String url;
		ImageView view;

		public DownloadBitmap(ImageView view, String url) {
			this.url = url;
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Stays null when opening or reading the URL fails, leaving the view empty.
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {

			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			view.setImageBitmap(result);
			// The first download to finish goes to teamOnePic and the second to teamTwoPic,
			// whichever team each belongs to.
			if (teamOnePic == null)
				teamOnePic = result;
			else if (teamTwoPic == null)
				teamTwoPic = result;
			super.onPostExecute(result);
		}

	}

	public void setData() {
		((TextView) findViewById(R.id.match_title)).setText(intent
				.getStringExtra(TEAM_ONE) + " vs " + intent.getStringExtra(TEAM_TWO));
		((TextView) findViewById(R.id.team_one)).setText(intent
				.getStringExtra(TEAM_ONE));
		((TextView) findViewById(R.id.team_two)).setText(intent
				.getStringExtra(TEAM_TWO));
		// With ODDS "63", team one shows 63%, team two shows 37% and the bar is set to 63.
		if (intent.hasExtra(ODDS)) {
			((TextView) findViewById(R.id.team_one_odds)).setText(intent
					.getStringExtra(ODDS) + "%");
			((TextView) findViewById(R.id.team_two_odds)).setText(String
					.valueOf(
							100 - Integer.valueOf(intent.getStringExtra(ODDS)))
					+ "%");
			((ProgressBar) findViewById(R.id.team_percent)).setProgress(Integer
					.valueOf(intent.getStringExtra(ODDS)));
		}
		// Text containing "now" marks an upcoming match. Anything else, such as text with "ago",
		// is shown as started.
		if (intent.getStringExtra(TIME).contains("now")) {
			String time;
			// HOUR is 24-hour and shows on a 12-hour clock, so 15 becomes 3 and both 0 and 12
			// become 12. Single-digit minutes are padded, so 5 becomes "05".
			if (intent.getStringExtra(MINUTE).length() == 1)
				time = (Integer.valueOf(intent.getStringExtra(HOUR)) + 11) % 12 + 1
						+ ":" + "0" + intent.getStringExtra(MINUTE) + " ";
			else
				time = (Integer.valueOf(intent.getStringExtra(HOUR)) + 11) % 12 + 1
						+ ":" + intent.getStringExtra(MINUTE) + " ";
			// AM_PM arrives as "0" for AM; any other value gives PM.
			if (intent.getStringExtra(APM).equalsIgnoreCase("0")) {
				time += "AM";
			} else {
				time += "PM";
			}
			((TextView) findViewById(R.id.time)).setText(time);
			((Button) findViewById(R.id.time_button))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the clock app's set-alarm screen, labelled with the teams and
							// using the 24-hour HOUR and MINUTE extras.
							Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
							i.putExtra(AlarmClock.EXTRA_MESSAGE,
									intent.getStringExtra(TEAM_ONE) + " vs "
											+ intent.getStringExtra(TEAM_TWO));
							i.putExtra(AlarmClock.EXTRA_DAYS,
									Integer.valueOf(intent.getStringExtra(DAY)));
							i.putExtra(AlarmClock.EXTRA_HOUR,
									Integer.valueOf(intent.getStringExtra(HOUR)));
							i.putExtra(AlarmClock.EXTRA_MINUTES,
									Integer.valueOf(intent
											.getStringExtra(MINUTE)));
							startActivity(i);
						}
					});
		} else {
			((TextView) findViewById(R.id.time)).setText("Started");
		}

		((Button) findViewById(R.id.csgl_link))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the full match page in a browser.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(intent.getStringExtra(MATCH_URL)));
						startActivity(browserIntent);
					}
				});

	}

	/**
	 * Loads a banner ad once the host activity is created, when getView can find the AdView.
	 */
	public static class AdFragment extends Fragment {

		AdView adView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.ad_fragment, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedState) {
			super.onActivityCreated(savedState);
			adView = (AdView) getView().findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		@Override
		public void onPause() {
			// Pause, resume and destroy are forwarded so the banner stops its work while hidden
			// and is freed when gone.
			adView.pause();
			super.onPause();
		}

		@Override
		public void onResume() {
			adView.resume();
			super.onResume();
		}

		@Override
		public void onDestroy() {
			adView.destroy();
			super.onDestroy();
		}
	}
}
