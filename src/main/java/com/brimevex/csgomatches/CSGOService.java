/*
 * Polls the match list page in the background and posts a notification when match ids higher than
 * any seen before appear. onHandleIntent scrapes the highest id and compares it with the static
 * MAX_MATCH baseline. When the id has grown, it calls makeNotification with the gap. It then ends
 * the wake lock taken by CSGOReceiver.
 */
package com.brimevex.csgomatches;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CSGOService extends IntentService {

	/**
	 * Highest match id seen so far; 0 means there is no baseline yet, so the first poll only
	 * records one.
	 */
	static int MAX_MATCH = 0;

	public CSGOService() {
		super("CSGOService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean noTally = MAX_MATCH == 0;
		int maxId = MAX_MATCH;
		try {
			Document doc = Jsoup.connect("http://csgolounge.com").get();
			Elements eles = doc.select("div.matchmain");
			for (Element e : eles) {
				if (!e.children().select("div.match").isEmpty()) {
					// Drops the first eight characters of the href and parses the rest as the id.
					int id = Integer.valueOf(e.children().select("div.match")
							.select("div.matchleft").select("[href]").get(0)
							.attributes().get("href").substring(8));
					if (id > maxId) {
						maxId = id;
					}
				}
			}
		} catch (Exception e) {

		}
		// With baseline 1200 and a new max of 1203, the notification says 3 new matches. A failed
		// fetch leaves maxId at the baseline, so nothing is posted.
		if (maxId > MAX_MATCH && !noTally) {
			makeNotification(maxId - MAX_MATCH);
			MAX_MATCH = maxId;
		} else if (noTally) {
			MAX_MATCH = maxId;
		}
		// Must run on every path to release the wake lock started by startWakefulService.
		CSGOReceiver.completeWakefulIntent(intent);
	}

	public void makeNotification(int count) {
		NotificationManager nmr = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String count_text;
		if (count == 1)
			count_text = "1 new match";
		else
			count_text = count + " new matches";
		Intent intent = new Intent(this, MainActivity.class);
		// Makes MainActivity run onUpdate as soon as it is created from this notification.
		intent.putExtra(MainActivity.RUN_AD_ON_LOAD, true);
		Notification n = new Notification.Builder(this)
				.setContentTitle("New Matches on CSGOLounge!")
				.setContentText(count_text)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(
						PendingIntent.getActivity(this, 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true).build();
		// Fixed id 0 replaces any earlier notification instead of stacking. FLAG_UPDATE_CURRENT
		// keeps the current extras on the pending intent.
		nmr.notify(0, n);
	}
}
