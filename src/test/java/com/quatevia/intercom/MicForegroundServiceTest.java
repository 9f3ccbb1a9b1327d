/*
 * Starts MicForegroundService with Robolectric's service controller. It checks that the service
 * runs in the foreground as a microphone-type service, both as it runs and as the manifest
 * declares it. It checks that the service shows an ongoing notification on a low-importance
 * channel, with the launcher icon, that opens MainActivity. It then checks that the static stop
 * helper stops it.
 */
package com.quatevia.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicForegroundServiceTest {

    @Test
    public void runsInForegroundAsMicrophoneServiceWithOngoingNotificationUntilStopped() throws Exception {
        // Runs create and then startCommand with flags 0 and start id 1, as a start request would.
        MicForegroundService service =
            Robolectric.buildService(MicForegroundService.class).create().startCommand(0, 1).get();
        int microphone = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        // The type is checked twice: as the running service reports it, and as the manifest
        // declares it through the package manager.
        assertEquals(microphone, service.getForegroundServiceType());
        assertEquals(microphone, service.getPackageManager()
            .getServiceInfo(new ComponentName(service, MicForegroundService.class), 0).getForegroundServiceType());

        Notification n = shadowOf(service).getLastForegroundNotification();
        // FLAG_ONGOING_EVENT is one bit of flags, so it is tested with a mask.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.getSystemService(NotificationManager.class)
            .getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(service.getDrawable(R.mipmap.ic_launcher));
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // stop takes any Context; the stop shows up on the application's shadow as a
        // stopped-service request.
        MicForegroundService.stop(service);
        assertEquals(MicForegroundService.class.getName(),
            shadowOf(service.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
