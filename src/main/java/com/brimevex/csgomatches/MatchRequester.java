/*
 * Scrapes the match list from the main page in the background and hands the built Match objects to
 * MainActivity. For each match block it reads the teams, odds and logo URLs from the list. It then
 * fetches that match's own page for the start time, converts it to local time and builds the two
 * preview HTML versions. The static RUNNING flag stays true during the background step, so
 * MainActivity does not start a second run. A failure stores the stack trace in error, and
 * onPostExecute then shows it instead of loading the list.
 */
package com.brimevex.csgomatches;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class MatchRequester extends AsyncTask<Void, Void, ArrayList<Match>> {

	public MainActivity activity;
	public StackTraceElement[] error;
	static boolean RUNNING = false;

	/**
	 * Starts from jsoup's relaxed whitelist and keeps class and style on every tag, so the site's
	 * styling survives cleaning.
	 */
	private static final Whitelist MATCH_MARKUP = Whitelist.relaxed()
			.addAttributes(":all", "class", "style");

	public MatchRequester(MainActivity activity) {
		this.activity = activity;
	}

	private static String matchMarkup(Elements divMatch) {
		return Jsoup.clean(divMatch.outerHtml(), MATCH_MARKUP);
	}

	@Override
	protected ArrayList<Match> doInBackground(Void... params) {
		RUNNING = true;
		ArrayList<Match> matches = new ArrayList<Match>();
		try {
			Document doc = Jsoup.connect("http://csgolounge.com").get();
			Elements eles = doc.select("div.matchmain");
			int startedMatches = 0;
			for (Element e : eles) {
				if (!e.children().select("div.match").isEmpty()) {
					Match match = new Match();
					Elements divMatch = e.children().select("div.match");
					Elements child = divMatch.select("div.matchleft");
					match.setTeamOne(child.select("div.teamtext").get(0)
							.children().get(0).text());
					match.setTeamTwo(child.select("div.teamtext").get(1)
							.children().get(0).text());
					// The third child of team one's teamtext holds the percentage, so "63%"
					// becomes 63.
					match.setOdds(Integer.valueOf(child
							.select("div.teamtext").get(0).children().get(2)
							.text().replace("%", "")));
					match.setTeamOneURL(child
							.select("div.team")
							.get(0)
							.attributes()
							.get("style")
							.substring(
									child.select("div.team").get(0)
											.attributes().get("style")
											.indexOf("http://"),
									child.select("div.team").get(0)
											.attributes().get("style")
											.indexOf("')")));
					match.setTeamTwoURL(child
							.select("div.team")
							.get(1)
							.attributes()
							.get("style")
							.substring(
									child.select("div.team").get(1)
											.attributes().get("style")
											.indexOf("http://"),
									child.select("div.team").get(1)
											.attributes().get("style")
											.indexOf("')")));
					String matchPage = "http://csgolounge.com/"
							+ e.children().select("div.match")
									.select("div.matchleft").select("[href]")
									.get(0).attributes().get("href");
					match.setMatchPageUrl(matchPage);
					// One extra request per match, made on this background thread.
					Document gtime = Jsoup.connect(matchPage).get();
					// Takes the third div.half text up to its first space and splits it at the
					// colon, so "18:30 rest" gives 18 and 30.
					int hours = Integer.valueOf(gtime.select("div.half").get(2)
							.text()
							.substring(0,
									gtime.select("div.half").get(2).text()
											.indexOf(" ")).split(":")[0]);
					int minutes = Integer.valueOf(gtime.select("div.half")
							.get(2)
							.text()
							.substring(0,
									gtime.select("div.half").get(2).text()
											.indexOf(" ")).split(":")[1]);
					// Today's date at that time in CET. Reading its millis into a default-zone
					// calendar converts it to device time.
					Calendar cetTime = new GregorianCalendar(
							TimeZone.getTimeZone("CET"));
					cetTime.set(Calendar.HOUR_OF_DAY, hours);
					cetTime.set(Calendar.MINUTE, minutes);
					Calendar localTime = new GregorianCalendar(
							TimeZone.getDefault());

					localTime.setTimeInMillis(cetTime.getTimeInMillis());
					match.setTime(e.children().select("div.matchheader")
							.select("div.whenm").text());
					// "ago" marks a started match. Text with "day" adds its digits as days, so "2
					// days from now" moves the date forward by 2.
					if (match.getTime().contains("ago")) {
						startedMatches++;
					} else if (match.getTime().contains("day")) {
						localTime
								.add(Calendar.DAY_OF_YEAR, Integer
										.valueOf(match.getTime().replaceAll(
												"[^0-9]", "")));
					}
					match.setCalendar(localTime);
					// Removes the links but keeps their text, so the previews have no clickable
					// anchors.
					divMatch.select("[href]").unwrap();
					match.setHtml("<html><head><link rel=\"stylesheet\" href=\"style.css\" type=\"text/css\"/></head>"
							+ matchMarkup(divMatch) + "</html>");
					// Must follow the first setHtml. Blanking both percentages to "?" changes
					// divMatch, which the no-odds version then renders.
					child.select("div.teamtext").get(0).children().get(2)
							.text("?");
					child.select("div.teamtext").get(1).children().get(2)
							.text("?");
					match.setHtmlNoOdds("<html><head><link rel=\"stylesheet\" href=\"style.css\" type=\"text/css\"/></head>"
							+ matchMarkup(divMatch) + "</html>");
					matches.add(match);
					// Stops after the third started match has been added.
					if (startedMatches >= 3)
						break;
				}
			}
		} catch (Exception e) {
			// Matches built before the failure are still returned, but onPostExecute shows only
			// the trace.
			error = e.getStackTrace();
		}
		RUNNING = false;
		return matches;
	}

	@Override
	protected void onPostExecute(ArrayList<Match> result) {
		if (error == null) {
			Toast.makeText(activity, result.size() + " matches loaded",
					Toast.LENGTH_SHORT).show();
			activity.loadMatches(result);
		} else {
			Toast.makeText(activity, Arrays.toString(error), Toast.LENGTH_SHORT)
					.show();
		}
		super.onPostExecute(result);
	}
}
