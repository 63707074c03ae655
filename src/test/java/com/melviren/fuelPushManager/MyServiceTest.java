package com.melviren.fuelPushManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Notifications are expected to show this package's icon and to open GAME_LAUNCHER.
     */
    static final String GAME = "com.aag.drone.air.dash";
    static final ComponentName GAME_LAUNCHER = new ComponentName(GAME, GAME + ".MainActivity");
    /**
     * The order matters: store takes its arguments and stored returns its values in this key
     * order.
     */
    static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

    /**
     * Robolectric gives each test a fresh application, so the preferences and notifications start
     * empty for every test.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    final ShadowNotificationManager notifications = shadowOf(manager);

    /** Stands in for the installed game: an app icon and a launcher activity. */
    static void installGame(Context context) {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        shadowOf(context.getPackageManager()).installPackage(game);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(GAME_LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(GAME_LAUNCHER, launcher);
    }

    /**
     * Runs whatever the service posted that falls due within the next second, which is one service
     * tick.
     */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * counters needs at least KEYS.length values, or the loop throws. commit writes synchronously,
     * so the service reads these values on its next tick.
     */
    static void store(SharedPreferences prefs, int... counters) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], counters[i]);
        editor.commit();
    }

    int[] stored() {
        int[] counters = new int[KEYS.length];
        // 99 is not a value the service writes here, so it shows up any key that was never saved.
        for (int i = 0; i < KEYS.length; i++) counters[i] = prefs.getInt(KEYS[i], 99);
        return counters;
    }

    MyService start() {
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
        assertNull(controller.get().onBind(new Intent()));
        // Calls onStartCommand directly on the created service, so the first tick comes one
        // looper-second after this call.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        return controller.get();
    }

    @Test
    public void startLoadsCountersAfterOneSecondAndSavesEachTick() {
        // Checks that the manifest declares MyService, so Android could resolve and start it.
        assertEquals(MyService.class.getName(), context.getPackageManager()
                .resolveService(new Intent(context, MyService.class), 0).serviceInfo.name);
        store(prefs, 5000, 4, 5, 6, 7, 8);
        start();
        // At 999 ms nothing has run yet. The extra millisecond on the next step triggers the first
        // tick, which loads 5000 and saves 4000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertArrayEquals(new int[] {5000, 4, 5, 6, 7, 8}, stored());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertArrayEquals(new int[] {4000, 3, 4, 5, 6, 7}, stored());
        tick();
        assertArrayEquals(new int[] {3000, 2, 3, 4, 5, 6}, stored());
    }

    @Test
    public void eachCounterNotifiesOnceOnItsTickThenTheServiceStops() {
        installGame(context);
        store(prefs, 5000, 0, 1, 2, 3, 4);
        MyService service = start();
        String[] titles = {"Come Back!", "Your purchase is complete", "Your upgrade is complete",
                "Weekly competition has ended", "Monthly competition has ended", "Energy is Full"};
        // A counter notifies on the tick where it reads 0, before it is decremented. So 0 fires on
        // tick 1, 4 on tick 5, and 5000 reaches 0 on tick 6, which is why id 1 comes last.
        int[] ids = {2, 3, 4, 5, 6, 1};
        Notification posted = null;
        for (int i = 0; i < ids.length; i++) {
            tick();
            assertEquals(1, notifications.size());
            posted = notifications.getNotification(ids[i]);
            assertEquals(titles[i], posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(android.R.drawable.sym_def_app_icon, posted.icon);
            assertEquals(GAME_LAUNCHER, shadowOf(posted.contentIntent).getSavedIntent().getComponent());
            assertFalse(shadowOf(service).isStoppedBySelf());
            // Clearing after each tick makes the size check prove that exactly one notification
            // came from that tick.
            manager.cancelAll();
        }
        assertEquals("Your Energy is now Full!!\nCome back and continue drone war quest.",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // On the seventh tick every counter is negative, so the service stops without posting.
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications.size());
        tick();
        // Seven saves were made: 5000 − 7×1000 = −2000 and 0 − 7 = −7. The eighth tick changed
        // nothing.
        assertArrayEquals(new int[] {-2000, -7, -6, -5, -4, -3}, stored());
    }

    @Test
    public void stopRequestExpiresTheCountersSoTheNextStartNotifiesNothing() {
        store(prefs, 9000, 9, 9, 9, 9, 9);
        MyService service = start();
        tick();
        // The flag is static, so the game can set it without holding the service instance.
        MyService.StopService = true;
        tick();
        int[] expired = {-1, -1, -1, -1, -1, -1};
        assertArrayEquals(expired, stored());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MyService.isServiceActive);
        tick();
        assertArrayEquals(expired, stored());

        service = start();
        tick();
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failingTickStopsTheServiceAndAMissingGameStillNotifies() {
        store(prefs, 5000, 0, 5, 5, 5, 5);
        // A String under an int key makes getInt throw ClassCastException. The tick stops the
        // service before the zero reminder can notify.
        prefs.edit().putString("healthTimer", "five").commit();
        MyService service = start();
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications.size());

        // putInt replaces the string. installGame was never called in this test, so the
        // notification is still posted, but with icon 0.
        store(prefs, 5000, 0, 5, 5, 5, 5);
        service = start();
        tick();
        Notification posted = notifications.getNotification(2);
        assertEquals("Come Back!", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, posted.icon);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
