/*
 * Robolectric tests that drive AlarmReceiver's static setNotification and CancelNotification the
 * way the game does, then check three records: the "MyPrefs" list of IDs (IDS_size and IDS_i), the
 * per-ID MyTitle, MyContent and MyCalendar entries, the shadow AlarmManager's scheduled alarms,
 * and the posted notifications. startGame builds a fresh game activity before each test so the
 * plug-in can reach UnityPlayer.currentActivity. Delivery is played by sending an alarm's
 * PendingIntent and idling the main looper. A device restart is played by restart(), which clears
 * AlarmManager and broadcasts BOOT_COMPLETED.
 */
package com.solvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Schedule, replace, cancel, delivery and restart, each started as the game or the device starts it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationsTest {
	/**
	 * Minutes given to setNotification are compared with stored milliseconds through this factor,
	 * so 30 minutes is 1,800,000 ms.
	 */
	private static final long MINUTE = 60 * 1000L;

	private Activity game;
	private AlarmManager alarmManager;
	private NotificationManager notificationManager;
	private SharedPreferences prefs;

	@Before
	public void startGame() {
		// setup runs onCreate, which sets UnityPlayer.currentActivity, so game can only be read
		// after this line.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		game = UnityPlayer.currentActivity;
		alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same file and mode the assertions read the stored IDs, titles, contents and trigger
		// times from.
		prefs = game.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void scheduleStoresTheAlarmAndSetsItOnce() {
		// The clock is read before and after the call because the exact time setNotification reads
		// is unknown, so the stored trigger must fall between before plus 30 minutes and now plus
		// 30 minutes.
		long before = System.currentTimeMillis();
		AlarmReceiver.setNotification(5, "Lunch", "Time to eat", 30);

		assertEquals(List.of(5), storedIds());
		assertEquals("Lunch", prefs.getString("MyTitle5", null));
		assertEquals("Time to eat", prefs.getString("MyContent5", null));
		long at = prefs.getLong("MyCalendar5", 0);
		assertTrue(at >= before + 30 * MINUTE && at <= System.currentTimeMillis() + 30 * MINUTE);
		// onlyAlarm also asserts that exactly one alarm is scheduled, so a duplicate alarm fails
		// here.
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
	}

	@Test
	public void replacingKeepsOneEntryAndOneAlarm() {
		AlarmReceiver.setNotification(7, "Tea", "Brew it", 30);
		// A second call with the same ID must leave one list entry, the newer content and one
		// alarm at the 45-minute time.
		AlarmReceiver.setNotification(7, "Tea", "Brewed", 45);

		assertEquals(List.of(7), storedIds());
		assertEquals("Brewed", prefs.getString("MyContent7", null));
		assertEquals(prefs.getLong("MyCalendar7", 0), onlyAlarm().getTriggerAtMs());
	}

	@Test
	public void cancelledAlarmStaysCancelledAfterARestart() {
		AlarmReceiver.setNotification(4, "Walk", "Go out", 30);
		// Cancelling must clear both the alarm and the stored entry, and the restart below checks
		// that nothing stored brings it back.
		AlarmReceiver.CancelNotification(4);

		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertTrue(storedIds().isEmpty());
		restart();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
	}

	@Test
	public void firedAlarmIsShownAndLeavesTheList() throws Exception {
		AlarmReceiver.setNotification(0, "Tea", "Brew it", 1);
		// Sending the PendingIntent only queues the broadcast, and idling the main looper delivers
		// it to the receiver.
		onlyAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertShown(0, "Tea", "Brew it");
		assertTrue(storedIds().isEmpty());
	}

	@Test
	public void restartShowsDueAlarmsAndSetsTheOthersAgain() {
		// With 0 minutes the trigger time has already passed at restart, so ID 1 is shown at once,
		// while ID 2 at 30 minutes is only set again.
		AlarmReceiver.setNotification(1, "Now", "Due", 0);
		AlarmReceiver.setNotification(2, "Later", "Not yet", 30);
		restart();

		assertShown(1, "Now", "Due");
		assertEquals(List.of(2), storedIds());
		assertEquals(prefs.getLong("MyCalendar2", 0), onlyAlarm().getTriggerAtMs());
	}

	@Test
	public void broadcastWithoutIdPostsNothing() {
		AlarmReceiver.setNotification(6, "Lunch", "Time to eat", 30);
		// The intent carries no ID extra, so nothing may be posted and the stored list must stay
		// as it was.
		game.sendBroadcast(new Intent(game, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		assertEquals(List.of(6), storedIds());
	}

	@Test
	public void cancellingAnUnknownIdDoesNothing() {
		AlarmReceiver.setNotification(6, "Lunch", "Time to eat", 30);
		// ID 8 was never stored, so the list and the alarm for 6 must be untouched.
		AlarmReceiver.CancelNotification(8);

		assertEquals(List.of(6), storedIds());
		assertEquals(prefs.getLong("MyCalendar6", 0), onlyAlarm().getTriggerAtMs());
	}

	/** A restart drops every alarm that AlarmManager holds, then broadcasts BOOT_COMPLETED. */
	private void restart() {
		// The shadow keeps alarms across the simulated reboot, so they are cancelled here to match
		// a device that loses them.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling lets the boot broadcast reach its receiver before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Integer> storedIds() {
		List<Integer> ids = new ArrayList<>();
		// IDS_size gives the count, and -1 marks a missing slot because no test stores that ID.
		for (int i = 0; i < prefs.getInt("IDS_size", 0); i++) {
			ids.add(prefs.getInt("IDS_" + i, -1));
		}
		return ids;
	}

	private ScheduledAlarm onlyAlarm() {
		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		return alarms.get(0);
	}

	private void assertShown(int id, String title, String text) {
		// The notification is looked up under the alarm's ID, so this also checks it was posted
		// with that ID.
		Notification shown = shadowOf(notificationManager).getNotification(id);
		assertNotNull(shown);
		assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(game.getApplicationInfo().icon, shown.getSmallIcon().getResId());
		// A nonzero icon rules out the case where both sides are 0 and the equality above would
		// prove nothing.
		assertTrue(game.getApplicationInfo().icon != 0);
		// Tapping the notification must open the game activity.
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
