/*
 * Tests the app's background polling under Robolectric. The settings toggle arms or cancels a
 * repeating alarm aimed at CSGOReceiver and records SERVICE in Settings.file. poll() imitates that
 * alarm's broadcast, checks that the receiver starts CSGOService under a wake lock, and then runs
 * the service's handler directly. A MatchSite serves a temp data file, and each request re-reads
 * it, so a test can rewrite the file between polls. Static fields such as CSGOService.MAX_MATCH
 * and MatchRequester.RUNNING carry state, so tests that depend on them set them first.
 */
package com.brimevex.csgomatches;

import static com.brimevex.csgomatches.MainActivityTest.serve;
import static com.brimevex.csgomatches.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import site.MatchSite;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	Application app;
	AlarmManager alarms;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Overwrites the whole file with exactly this text, because MODE_PRIVATE does not append.
	 * Callers choose whether a trailing newline is present.
	 */
	void writeSettings(String text) throws Exception {
		try (OutputStream out = app.openFileOutput(Settings.file, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The "\A" delimiter makes next() return the whole file as one token. An empty file would make
	 * next() throw NoSuchElementException.
	 */
	String readSettings() throws Exception {
		try (Scanner in = new Scanner(app.openFileInput(Settings.file), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/**
	 * Checks the alarm's type and repeat interval, and checks that its PendingIntent targets
	 * CSGOReceiver by component class name.
	 */
	static void assertPollAlarm(ScheduledAlarm alarm, int type, long interval) {
		assertEquals(type, alarm.getType());
		assertEquals(interval, alarm.getIntervalMs());
		assertEquals(CSGOReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * A new SettingsActivity reads its toggle state when it is created, so this proves the state
	 * persisted rather than echoing the clicked view.
	 */
	boolean toggleOfAFreshSettingsScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		return ((ToggleButton) settings.findViewById(R.id.serviceButton)).isChecked();
	}

	@Test
	public void settingsToggleSetsAndCancelsThePollAlarm() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.serviceButton);
		// No settings file exists yet, so the toggle starts off.
		assertFalse(toggle.isChecked());
		assertEquals("Notifications off", toggle.getText().toString());

		// on, with no Settings.txt yet: the file is created and set to SERVICE:true
		toggle.performClick();
		// The toggle arms RTC_WAKEUP every fifteen minutes, while boot arms RTC every 20 * 60 *
		// 1000 = 1,200,000 ms, so the two paths can be told apart.
		assertPollAlarm(shadowOf(alarms).peekNextScheduledAlarm(), AlarmManager.RTC_WAKEUP,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES);
		// The toggle writes a trailing newline. The boot path writes none, as checked in the boot
		// test.
		assertEquals("SERVICE:true\n", readSettings());
		assertTrue(toggleOfAFreshSettingsScreen());

		toggle.performClick();
		// No pending alarm remains, so turning the toggle off cancelled it.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals("SERVICE:false\n", readSettings());
		assertFalse(toggleOfAFreshSettingsScreen());
	}

	/** The alarm's broadcast, as AlarmManager sends it: CSGOReceiver starts the service under a wake lock. */
	PowerManager.WakeLock poll() {
		// Idling the main looper delivers the explicit broadcast before the started service is
		// checked.
		app.sendBroadcast(new Intent(app, CSGOReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CSGOService.class.getName(), service.getComponent().getClassName());
		// The wake lock must be held between the receiver and the service. onHandleIntent then
		// runs synchronously, so the caller can check on return that the lock was released.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Robolectric.setupService(CSGOService.class).onHandleIntent(service);
		return lock;
	}

	Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the notification posted under id 0, or null when none has been posted. Later
		// posts under that id replace the earlier one.
		return shadowOf(manager).size() == 0 ? null : shadowOf(manager).getNotification(0);
	}

	@Test
	public void pollNotifiesOfNewMatchesAfterTheFirstRunAndReleasesTheWakeLock() throws Exception {
		// Starting from 0 makes the first poll only record a baseline: MAX_MATCH becomes the
		// highest id, 1200, and nothing is posted.
		CSGOService.MAX_MATCH = 0;
		Path data = Files.createTempFile("matches", ".txt");
		MatchSite site = serve(data, "1200|2 hours from now|20:00|NiP|62|fnatic\n");
		assertFalse(poll().isHeld());
		assertEquals(1200, CSGOService.MAX_MATCH);
		assertNull(notification());

		// Only one line is new, yet the expected text says 3. The count is the id gap, 1203 - 1200
		// = 3. The next poll's gap is 1204 - 1203 = 1, which gives the singular "match".
		Files.write(data, "1203|1 hour from now|19:00|G2|50|FaZe\n1200|2 hours from now|20:00|NiP|62|fnatic\n".getBytes(StandardCharsets.UTF_8));
		assertFalse(poll().isHeld());
		assertEquals("New Matches on CSGOLounge!", shadowOf(notification()).getContentTitle());
		assertEquals("3 new matches", shadowOf(notification()).getContentText());

		Files.write(data, "1204|1 hour from now|19:00|G2|50|FaZe\n".getBytes(StandardCharsets.UTF_8));
		poll();
		assertEquals("1 new match", shadowOf(notification()).getContentText());

		// a failed read still releases the wake lock, and posts nothing new
		site.close();
		assertFalse(poll().isHeld());
		assertEquals(1204, CSGOService.MAX_MATCH);
	}

	@Test
	public void notificationTapOpensMainActivityThatRunsAnUpdate() throws Exception {
		// Cleared so that the update MainActivity starts is not skipped as already running.
		MatchRequester.RUNNING = false;
		MatchSite site = serve(Files.createTempFile("matches", ".txt"), "1204|2 hours from now|20:00|NiP|62|fnatic\n");
		// The notification is built directly, and its tap intent is used to start MainActivity.
		// The wait is for two toasts, "Loading Matches" and the result, after which the one served
		// line gives one row.
		Robolectric.setupService(CSGOService.class).makeNotification(2);
		PendingIntent tap = notification().contentIntent;
		assertTrue(shadowOf(tap).isActivityIntent());
		Intent intent = shadowOf(tap).getSavedIntent();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() >= 2);
		assertTrue(ShadowToast.showedToast("Loading Matches"));
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.match_preview_container)).getChildCount());
		site.close();
	}

	void boot() {
		// An implicit boot broadcast, delivered once the looper is idled.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootRearmsThePollUnlessTheSettingsTurnItOff() throws Exception {
		// no Settings.txt: created with SERVICE:true, and the alarm set
		boot();
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertPollAlarm(alarm, AlarmManager.RTC, 20 * 60 * 1000);
		assertEquals("SERVICE:true", readSettings());

		// The alarm is cancelled first, so the null check after the next boot shows that boot
		// armed nothing, rather than finding the old alarm.
		alarms.cancel(alarm.operation);
		writeSettings("SERVICE:false");
		boot();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		writeSettings("SERVICE:true");
		boot();
		assertPollAlarm(shadowOf(alarms).peekNextScheduledAlarm(), AlarmManager.RTC, 20 * 60 * 1000);
	}

	@Test
	public void settingsFileRules() throws Exception {
		// The lowercase key still matches "SERVICE", so keys are compared ignoring case. setValue
		// rewrites only that line's value, keeps the key's own case and the other lines, and adds
		// nothing for a missing key.
		writeSettings("service:true\nOTHER:x\n");
		assertEquals("true", Settings.getValue(app, "SERVICE"));
		assertNull(Settings.getValue(app, "MISSING"));
		Settings.setValue(app, "SERVICE", "false");
		Settings.setValue(app, "MISSING", "1");
		assertEquals("service:false\nOTHER:x\n", readSettings());

		// a file without the key: the service counts as off
		writeSettings("OTHER:x");
		// A file without the key counts as the service being off.
		assertFalse(new ServiceBooter().serviceEnabled(app));
	}
}
