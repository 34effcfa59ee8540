/*
 * Restores stored alarms after the broadcast this receiver is registered for. It reads the state
 * AlarmReceiver.setNotification writes to "MyPrefs": an ID list kept as IDS_size plus IDS_0, IDS_1
 * and so on, and per ID a title, content and trigger time under MyTitle, MyContent and MyCalendar
 * followed by the ID. onReceive loads the list and passes each ID to setNotification. That method
 * either re-arms the alarm with AlarmManager, so AlarmReceiver raises it later, or, when the time
 * has passed, drops the ID from the list and posts the notification at once.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmBootReceiver extends BroadcastReceiver
{
	/**
	 * Set by onReceive before its loop; setNotification reads and rewrites the ID list through
	 * this field rather than its prefs argument, so it must be set before setNotification runs.
	 */
	public static SharedPreferences share;
	public static final String MY_PREFERENCES = "MyPrefs" ;

	public static final String MY_IDS = "IDS";
	public static final String MY_ID = "ID";

	public static final String MY_TITLE = "MyTitle";
	public static final String MY_CONTENT = "MyContent";
	public static final String MY_CALENDAR = "MyCalendar";


	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("ABR","Boot Receiver prihvacen");

		share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		// The loop walks this copy loaded once at the start, so it still visits every ID even
		// while setNotification removes past ones from the stored list.
		ArrayList<Integer> AlarmIDS =loadArray(MY_IDS,share);

		for (int i =0; i< AlarmIDS.size(); i++)
		{
			setNotification(AlarmIDS.get(i), context,share);
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setNotification(int ID, Context c, SharedPreferences prefs)
	{
		Calendar calendar = Calendar.getInstance();
		// A missing time falls back to now, so such an ID counts as due and is shown immediately
		// rather than rescheduled.
		calendar.setTimeInMillis(prefs.getLong(MY_CALENDAR+ID, Calendar.getInstance().getTimeInMillis()));
		Log.d("ABR","Alarm "+ID+" je prihvacen i postavljeno vreme mu je: "+ calendar.getTimeInMillis());
		// A time equal to now counts as past; only a strictly later time is scheduled again.
		if(!calendar.after(Calendar.getInstance())) {
			Log.d("ABR","Alarm "+ID+" je trebalo da se desi u: "+ calendar.getTimeInMillis()+",ali ce se dogoditi sada!");
            // Reloading from storage keeps removals already made for earlier IDs in this same
            // loop, which the list held by onReceive does not reflect.
            ArrayList<Integer> AlarmIDS = loadArray(MY_IDS, share);
            AlarmIDS.remove(AlarmIDS.indexOf(ID));
            saveArray(AlarmIDS, MY_IDS, share);

			// Request code ID gives each alarm its own tap intent, which opens the Unity activity.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(c, ID, new Intent(c, UnityPlayerNativeActivity.class), 0);
	
			SharedPreferences settings = c.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			
			String Title = settings.getString(MY_TITLE+ID, "NotificationTitle");
			String Content = settings.getString(MY_CONTENT+ID, "NotificationContent");

			String packageName = c.getApplicationContext().getPackageName();
			PackageManager pm = c.getPackageManager();
			int iconId = 0;
			try {
				// ApplicationInfo.icon is the app's icon resource id, or 0 when none is set; only
				// a nonzero id leads to a posted notification.
				iconId = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (iconId != 0) {
	
				Notification notification;
				// API levels 11 through 16 end with getNotification(), all others with build();
				// both chains set the same fields.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					notification = new Notification.Builder(c)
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
					notification = new Notification.Builder(c)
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
	
				NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting under the same ID replaces a notification already shown for that alarm.
				notificationManager.notify(ID, notification);
			}
		}
		else 
		{
			Log.d("ABR","Alarm "+ID+" zakazan pnovo u: "+ calendar.getTimeInMillis());
			Intent alarmIntent = new Intent(c.getApplicationContext(), AlarmReceiver.class);
			alarmIntent.putExtra(MY_ID, ID);
			// Same target class and request code ID as AlarmReceiver.setNotification uses, so this
			// re-registers that alarm rather than adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(c.getApplicationContext(), ID, alarmIntent, 0);
			AlarmManager alarmManager = (AlarmManager) c.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			// From KitKat on, set() may deliver late, so setExact is used to keep the stored time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			}
		}
		
		
	}
	/**
	 * Example: [5, 9] writes IDS_size=2, IDS_0=5, IDS_1=9; commit writes synchronously and returns
	 * whether it succeeded. Entries past a smaller new size stay stored but loadArray never reads
	 * them.
	 */
	private static boolean saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefs) {
	    SharedPreferences.Editor editor = prefs.edit();  
	    editor.putInt(arrayName +"_size", array.size());
	    for(int i=0;i<array.size();i++)  
	        editor.putInt(arrayName + "_" + i, array.get(i)); 
	    return editor.commit(); 
	} 
	private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefs) {
	    // No stored list gives size 0 and so an empty list; a missing element reads as 0.
	    int size = prefs.getInt(arrayName + "_size", 0);  
	    ArrayList<Integer> array = new ArrayList<Integer>();
	   
	    for(int i=0;i<size;i++)
	        array.add(i, prefs.getInt(arrayName + "_" + i, 0));
	    return array;
	} 

}
