package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: it plays only the part of the game and the device around MyService. It
 * writes the counters given as -Dcounters into "TimeToNotify", stands in for the installed game,
 * starts the service as Android does and runs its one-second ticks until it stops itself; with
 * -Dstop=N it sets MyService.StopService after N seconds, as the game does.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        MyServiceTest.store(prefs, Arrays.stream(System.getProperty("counters", "3000,2,5,1,4,6").split(","))
                .map(String::trim).mapToInt(Integer::parseInt).toArray());
        MyServiceTest.installGame(context);
        int stop = Integer.getInteger("stop", -1);

        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        printLog();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int second = 0; !shadowOf(service).isStoppedBySelf(); second++) {
            if (second == stop) {
                System.out.println("game: MyService.StopService = true");
                MyService.StopService = true;
            }
            MyServiceTest.tick();
            printLog();
            for (StatusBarNotification shown : manager.getActiveNotifications()) {
                Notification n = shown.getNotification();
                System.out.println("notification " + shown.getId() + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | icon " + n.icon
                        + " | opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent());
            }
            manager.cancelAll();
        }
        for (String key : MyServiceTest.KEYS) System.out.println(key + " = " + prefs.getInt(key, 0));
        System.out.println("service stopped: " + shadowOf(service).isStoppedBySelf());
    }

    static void printLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println("log " + item.tag + ":" + item.msg);
        ShadowLog.clear();
    }
}
