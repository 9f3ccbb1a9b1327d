/*
 * Keeps the app in the foreground with a microphone-type service while an intercom call runs.
 * AudioRoutePlugin calls start and stop. onStartCommand creates the notification channel if
 * needed, builds an ongoing notification that reopens MainActivity, and then promotes the service
 * with startForeground. Because Android 8+ starts it through startForegroundService,
 * onStartCommand has to reach startForeground promptly, which is why the channel and notification
 * are built in place there.
 */
package com.quatevia.intercom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * MicForegroundService
 * --------------------
 * Microphone-type foreground service that runs for the duration of an
 * intercom call.
 *
 * It shows a low-importance ongoing notification; tapping it returns
 * to the intercom.
 */
public class MicForegroundService extends Service {

    /**
     * Kept constant so createChannel finds an existing channel and leaves its settings alone.
     */
    private static final String CHANNEL_ID = "reelay_call";
    /**
     * Using the same id on every start means repeated start calls update one notification instead
     * of adding more.
     */
    private static final int NOTIF_ID = 4711;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, MicForegroundService.class);
        // From Android 8, startForegroundService is used, and the service must then call
        // startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    public static void stop(Context ctx) {
        // stopService on a service that is not running does nothing, so endCall can call this
        // unconditionally.
        try { ctx.stopService(new Intent(ctx, MicForegroundService.class)); } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel();
        Notification n = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 startForeground takes a service type, and
                // FOREGROUND_SERVICE_TYPE_MICROPHONE marks the service as using the microphone.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // Could not enter the foreground; stop the service.
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Created only once, and later calls leave an existing channel, including any user changes
        // to it, untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Reelay call",
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Keeps the intercom connected while the screen is off");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP brings an existing MainActivity at the top forward instead of stacking a new
        // copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23, and Android 12+ requires every PendingIntent to state
        // its mutability.
        int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            // Below Android 8 there are no channels, so low priority is set on the notification
            // itself.
            b = new Notification.Builder(this);
            b.setPriority(Notification.PRIORITY_LOW);
        }
        // setOngoing stops the notification from being swiped away while the call runs.
        return b
            .setContentTitle("Reelay \u2014 on comms")
            .setContentText("Connected. Tap to return to the intercom.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
    }
}
