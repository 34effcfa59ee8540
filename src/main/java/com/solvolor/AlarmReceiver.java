/*
 * Schedules, cancels and delivers the Unity game's notifications. setNotification, using
 * UnityPlayer.currentActivity as context, records the ID in the stored list, stores title, content
 * and trigger time in "MyPrefs", and arms an AlarmManager broadcast back to this receiver.
 * onReceive then removes the ID from the list and posts the notification, while CancelNotification
 * removes both the pending alarm and the list entry. AlarmBootReceiver reads the same keys and
 * IDS_size/IDS_n list format to re-arm or show alarms after a restart, so both classes must keep
 * them identical.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {
	
	
	/**
	 * Reassigned by each entry point before use, always to the "MyPrefs" preferences.
	 */
	public static SharedPreferences share;
	public static final String MY_PREFERENCES = "MyPrefs";
	public static final String MY_IDS = "IDS";
	public static final String MY_ID = "ID";
	public static final String MY_TITLE = "MyTitle";
	public static final String MY_CALENDAR = "MyCalendar";
	public static final String MY_CONTENT = "MyContent";


	@SuppressLint("NewApi")
	public static void setNotification(int ID, String Title, String Content, int timer)
	{
        // There is no context parameter; the preferences, alarm service and intents all come from
        // the current Unity activity.
        Activity currentActivity = UnityPlayer.currentActivity;
        share = currentActivity.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        ArrayList<Integer> AlarmIDS =loadArray(MY_IDS,share);

        // For a reused ID, CancelNotification drops the old alarm and removes the ID from storage,
        // but saving this list, loaded before that call, writes the ID back, so it appears exactly
        // once. A new ID is appended at the end.
        if( AlarmIDS.indexOf(ID)!=-1) {
            CancelNotification(ID);
        }
        else
            AlarmIDS.add(AlarmIDS.size(),ID);
        saveArray(AlarmIDS,MY_IDS,share);


		Intent alarmIntent = new Intent(currentActivity.getApplicationContext(), AlarmReceiver.class);
		alarmIntent.putExtra(MY_ID, ID);
		// Request code ID with this target class matches what CancelNotification and
		// AlarmBootReceiver build, so there is one pending broadcast per ID.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity.getApplicationContext(), ID, alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) currentActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE); //uzima alarmmanager iz sistema
        Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(System.currentTimeMillis());
		// timer counts minutes from now: timer 30 at 12:00 gives a trigger at 12:30.
		calendar.add(Calendar.MINUTE, timer);
		// From KitKat on, set() may deliver late, so setExact keeps the requested time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		}
		SharedPreferences.Editor editor = share.edit();
		editor.putString(MY_TITLE + ID, Title);
        editor.putString(MY_CONTENT + ID, Content);
        // The absolute trigger time is stored rather than timer, so AlarmBootReceiver can tell
        // after a restart whether the alarm is past. apply writes in the background, unlike commit
        // in saveArray.
        editor.putLong(MY_CALENDAR + ID, calendar.getTimeInMillis());
		editor.apply();
	}
	
	/**
	 * Cancels the scheduled alarm and takes the ID off the stored list, so that AlarmBootReceiver
	 * does not raise it again after a restart. Its title, content and time stay stored.
	 */
	public static void CancelNotification(int ID)
	{
        Activity currentActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when nothing is registered for this ID, so nothing is
        // created just to be cancelled. The missing "ID" extra does not matter, because extras
        // play no part in matching a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity,ID,new Intent(currentActivity, AlarmReceiver.class),PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent!=null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        share = currentActivity.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        ArrayList<Integer> AlarmIDS =loadArray(MY_IDS,share);
        // Integer.valueOf makes this remove by value, not by position: ID 3 is removed wherever it
        // sits. Storage is rewritten only when the list changed.
        if(AlarmIDS.remove(Integer.valueOf(ID)))
            saveArray(AlarmIDS,MY_IDS,share);
	}

	/**
	 * Example: [4, 7] writes IDS_size=2, IDS_0=4, IDS_1=7 and returns whether commit succeeded;
	 * older entries beyond the new size remain but are never read.
	 */
	private static boolean saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();  
		editor.putInt(arrayName +"_size", array.size());  
		for(int i=0;i<array.size();i++)  
			editor.putInt(arrayName + "_" + i, array.get(i)); 
		return editor.commit(); 
	} 

	private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefs) {
		// An absent list reads as size 0, giving an empty list; a missing element reads as 0.
		int size = prefs.getInt(arrayName + "_size", 0);  
		ArrayList<Integer> array = new ArrayList<Integer>();   
		for(int i=0;i<size;i++)  
			array.add(i, prefs.getInt(arrayName + "_" + i, 0));   
		return array;
	} 

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the "ID" extra is not an alarm and is ignored; any ID, 0 too, is delivered.
		int ID= intent.getIntExtra(MY_ID,0);
		if(intent.hasExtra(MY_ID)) {
			share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

			// The alarm has fired, so its ID leaves the list and AlarmBootReceiver will not raise
			// it again after a restart; title, content and time stay stored.
			ArrayList<Integer> AlarmIDS =loadArray(MY_IDS,share);
			AlarmIDS.remove(AlarmIDS.indexOf(ID));
			saveArray(AlarmIDS,MY_IDS,share);

			// Tapping the notification opens the Unity activity; request code ID keeps one tap
			// intent per alarm.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context,ID,
					new Intent(context, UnityPlayerNativeActivity.class),0);
	
			SharedPreferences settings = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			String Title = settings.getString(MY_TITLE + ID, "NotificationTitle");
			String Content = settings.getString(MY_CONTENT + ID, "NotificationContent");

			String packageName = context.getApplicationContext().getPackageName();
			PackageManager pm = context.getPackageManager();
			int iconId = 0;
	        try {
	            // Only a nonzero icon resource id leads to a posted notification; otherwise the
	            // alarm ends silently, already removed from the list.
	            iconId = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
			if(iconId!=0) {
	
				Notification notification;
				// API levels 11 through 16 end with getNotification(), all others with build();
				// both set the same title, text, sound, vibration, lights and tap intent.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					notification = new Notification.Builder(context)
						.setContentTitle(Title)
						.setContentText(Content)
						.setSmallIcon(iconId)
						.setVibrate(new long[]{0, 100, 300, 300})
						.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
						.setAutoCancel(true)
						.setLights(0xFF0000FF, 3000, 3000)
						.setContentIntent(pendingNotificationIntent)
						.setAutoCancel(true)
						.getNotification();
				}	
				else
					notification = new Notification.Builder(context)
						.setContentTitle(Title)
						.setContentText(Content)
						.setSmallIcon(iconId)
						.setVibrate(new long[]{0, 100, 300, 300})
						.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
						.setLights(0xFF0000FF, 3000, 3000)
						.setAutoCancel(true)
						.setContentIntent(pendingNotificationIntent)
						.setAutoCancel(true)
						.build();
	
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Using the alarm ID as notification id makes a later alarm with the same ID
				// replace this one on screen.
				notificationManager.notify(ID, notification);
			}
		}
		
	}
}
