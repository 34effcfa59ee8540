/*
 * An example run that turns the alarms and cancel system properties into setNotification and
 * CancelNotification calls, then prints the stored IDs and pending alarms. It then plays a restart
 * by clearing AlarmManager and broadcasting BOOT_COMPLETED, and prints what was shown at once.
 * Finally it fires each remaining alarm in turn and prints the posted notifications and the IDs
 * left stored.
 */
package com.solvolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * An example run. It stands in for the game, whose scripts call the plug-in from Unity's running
 * activity, and for the device, which restarts and lets the alarms' times come. Run it with
 * mvn -B test -Dtest=UnityExample -Dalarms="ID|title|content|minutes;..." -Dcancel="ID,..."
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Local time of day only, enough to compare trigger times within one run.
	 */
	private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
	private Activity game;
	private AlarmManager alarmManager;
	private ShadowAlarmManager alarms;

	@Test
	public void run() {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		game = UnityPlayer.currentActivity;
		alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		alarms = shadowOf(alarmManager);

		// Entries are split by ';' and fields by '|', so "3|Tea|Brew it|5" becomes
		// setNotification(3, "Tea", "Brew it", 5). An unset property splits into one empty string,
		// which is skipped.
		for (String alarm : System.getProperty("alarms", "").split(";")) {
			if (!alarm.isEmpty()) {
				// String.split takes a regular expression, so the bar is escaped.
				String[] part = alarm.split("\\|");
				AlarmReceiver.setNotification(Integer.parseInt(part[0]), part[1], part[2], Integer.parseInt(part[3]));
			}
		}
		// Cancels run after every entry is scheduled, so they can remove alarms set just above.
		for (String id : System.getProperty("cancel", "").split(",")) {
			if (!id.isEmpty()) {
				AlarmReceiver.CancelNotification(Integer.parseInt(id));
			}
		}
		System.out.println("Now " + clock.format(new Date()));
		printStoredIds();
		printPending();

		System.out.println("-- restart --");
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Shown at once:");
		printNotifications();
		printPending();

		System.out.println("-- the alarms' times come --");
		ScheduledAlarm alarm;
		// getNextScheduledAlarm takes the earliest alarm off the shadow's list, so the loop ends
		// once none is left.
		while ((alarm = alarms.getNextScheduledAlarm()) != null) {
			System.out.println("  ID " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1) + " fires");
			try {
				alarm.operation.send();
			} catch (Exception e) {
				// send throws a checked exception when the PendingIntent was cancelled, and it is
				// rethrown so the run fails.
				throw new IllegalStateException(e);
			}
			// Each broadcast is delivered before the next alarm is taken, so a receiver that sets
			// alarms again is seen by the loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Notifications posted:");
		printNotifications();
		printStoredIds();
	}

	private void printStoredIds() {
		SharedPreferences prefs = game.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		StringBuilder ids = new StringBuilder("Stored IDs:");
		for (int i = 0; i < prefs.getInt("IDS_size", 0); i++) {
			// Missing slots print as 0 here, unlike the -1 the tests use.
			ids.append(' ').append(prefs.getInt("IDS_" + i, 0));
		}
		System.out.println(ids);
	}

	private void printPending() {
		System.out.println("Pending alarms:");
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1);
			System.out.println("  ID " + id + " at " + clock.format(new Date(alarm.getTriggerAtMs())));
		}
	}

	private void printNotifications() {
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Lists what the notification manager currently holds, keyed by the ID each was posted
		// under.
		for (StatusBarNotification posted : notifications.getActiveNotifications()) {
			Notification shown = posted.getNotification();
			System.out.println("  id " + posted.getId() + ": " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " - " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
