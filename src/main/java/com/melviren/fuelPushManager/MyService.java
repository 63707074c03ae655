/*
 * Runs a once-a-second countdown in a background service and posts a local notification that opens
 * the app of the package in PackageName when each timer runs out. Six counters are loaded from the
 * "TimeToNotify" preferences on the first tick, decremented and written back on every tick, so a
 * restarted service resumes where it left off. Other code steers it through the static flags:
 * StopService asks the next tick to clear the counters and stop. The service stops itself once
 * every counter is past its firing point.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
    /**
     * Package whose icon is used on the notifications and whose launch intent a tap on one opens.
     */
    public final String PackageName = "com.aag.drone.air.dash";

    /**
     * Tells updateTime whether the counters are already in memory; false makes the next tick
     * reload them from preferences.
     */
    public static boolean isServiceActive = false;
    public static boolean StopService = false;
    public static String EnergyText;
    public static String ReminderText;

    private final Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isServiceActive = false;
        StopService = false;
        stopTimer();
        Log.e("", " Service Start");
        // The first tick runs one second after creation; stopTimer just before drops any tick
        // already queued on this handler, so only one chain of ticks runs.
        mHandler.postDelayed(mUpdateTime, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it; onCreate then clears
        // isServiceActive, so the counters are reread from the values saved on the last tick.
        return START_STICKY;
    }

    void showPush(CharSequence title, CharSequence text, int notID) {
        Log.e("showPush", title.toString());
        int icon_id = 0;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = getResources();
        try {
            // If the package is not installed, the icon falls back to a drawable named "app_icon"
            // looked up in that package's resources.
            icon_id = getPackageManager().getApplicationInfo(PackageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            icon_id = resources.getIdentifier("app_icon", "drawable", PackageName);
            e.printStackTrace();
        }

        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon_id, title, when);
        Intent notificationIntent;
        notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
        // notID is both the request code and the notification id, so each of the six notifications
        // gets its own PendingIntent and replaces only its own earlier posting.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notification.setLatestEventInfo(this, title, text, pendingIntent);
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if (notificationManager != null)
            notificationManager.notify(notID, notification);
    }

    public void stopTimer() {
        try {
            mHandler.removeCallbacks(mUpdateTime);
        } catch (Exception e) {
        }
    }

    Runnable mUpdateTime = new Runnable() {
        public void run() {
            try {
                // Any exception in a tick stops the service, and no further tick is posted.
                updateTime();
            } catch (Exception e) {
                stopSelf();
            }
        }
    };
    /**
     * Counters restored from preferences: energyPushTimeLeft counts milliseconds and drops 1000
     * per tick, the rest drop 1 per tick, so they count seconds.
     */
    int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft, dailyTimeLeft, weaklyTimeLeft, monthlyTimeLeft;

    void updateTime() {
        Log.e("", " timer started ");
        // A stop request stores -1 in every counter, so the next start's first tick takes each one
        // past its notification window: nothing fires and the service stops itself.
        if (StopService) {
            mHandler.removeCallbacks(mUpdateTime);
            Log.e("", " pause service called");
            SharedPreferences localSharedPreferences = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = localSharedPreferences.edit();
            editor.putInt("TimeInMilis", -1);
            editor.commit();
            editor.putInt("ReminderCallDuration", -1);
            editor.commit();
            editor.putInt("healthTimer", -1);
            editor.commit();
            editor.putInt("dailyLeaderBoardTimer", -1);
            editor.commit();
            editor.putInt("weaklyLeaderBoardTimer", -1);
            editor.commit();
            editor.putInt("MonthlyLeaderBoardTimer", -1);
            editor.commit();
            isServiceActive = false;
            stopSelf();
        } else {
            if (!isServiceActive) {
                isServiceActive = true;
                SharedPreferences localSharedPreferences = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
                // A missing key reads as 0, so on the first tick that counter goes to -1 (or -1000
                // for energy) and its notification fires at once.
                int energyPushTime = localSharedPreferences.getInt("TimeInMilis", 0);
                Log.e("", " energyPushTime = " + energyPushTime);
                int timeReminder = localSharedPreferences.getInt("ReminderCallDuration", 0);
                Log.e("", " timeReminder = " + timeReminder);


                energyPushTimeLeft = energyPushTime;
                reminderTimeLeft = timeReminder;
                healthTimeLeft = localSharedPreferences.getInt("healthTimer", 0);
                dailyTimeLeft = localSharedPreferences.getInt("dailyLeaderBoardTimer", 0);
                weaklyTimeLeft = localSharedPreferences.getInt("weaklyLeaderBoardTimer", 0);
                monthlyTimeLeft = localSharedPreferences.getInt("MonthlyLeaderBoardTimer", 0);

            }

            // Example: a stored 2500 becomes 1500, then 500, then -500; the third tick falls
            // within [-1000, -1] and fires, and the fourth (-1500) does not.
            energyPushTimeLeft -= 1000;
            Log.e("", "" + (energyPushTimeLeft));

            SharedPreferences localSharedPreferences;
            localSharedPreferences = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = localSharedPreferences.edit();
            editor.putInt("TimeInMilis", energyPushTimeLeft);
            // Each counter is saved every tick so a recreated service resumes from the latest
            // value rather than the value it started with.
            editor.commit();

            reminderTimeLeft -= 1;
            Log.e("", "" + (reminderTimeLeft));
            editor.putInt("ReminderCallDuration", reminderTimeLeft);
            editor.commit();

            healthTimeLeft -= 1;
            Log.e("Health Time Left", "" + (healthTimeLeft));
            editor.putInt("healthTimer", healthTimeLeft);
            editor.commit();

            dailyTimeLeft -= 1;
            Log.e("Daily Time Left", "" + (dailyTimeLeft));
            editor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
            editor.commit();

            weaklyTimeLeft -= 1;
            Log.e("Weekly Time Left", "" + (weaklyTimeLeft));
            editor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
            editor.commit();

            monthlyTimeLeft -= 1;
            Log.e("Monthly Time Left", "" + (monthlyTimeLeft));
            editor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
            editor.commit();

            // Each notification fires once, on the tick its counter first goes negative
            if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {
                showPush("Energy is Full", "Your Energy is now Full!!\nCome back and continue drone war quest.", 1);
            }

            // The other counters fire only on the tick that makes them exactly -1, one step below
            // zero.
            if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {
                showPush("Come Back!", "The words about your drone is spreading. Come and continue your quest.", 2);
            }
            if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
                showPush("Your purchase is complete", "Your purchase is complete", 3);
            }
            if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
                showPush("Your upgrade is complete", "Your upgrade is complete", 4);
            }
            if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) {
                showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
            }
            if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
                showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
            }

            // The service stops only when all six counters are past their firing windows; as long
            // as any counter can still fire, the next tick is posted a second later.
            if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
                Log.e("", " Stopping Service ");
                stopSelf();
            } else {
                mHandler.postDelayed(mUpdateTime, 1000);
            }
        }
    }
}
