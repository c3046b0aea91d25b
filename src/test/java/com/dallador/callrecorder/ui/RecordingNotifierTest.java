/*
 * Posts two notifications through RecordingNotifier.showNotification in a Robolectric application,
 * then reads them back through the shadow of the system NotificationManager. It checks that the
 * second post replaced the first, and that the one left opens the given intent and cancels itself
 * when tapped.
 */
package com.dallador.callrecorder.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingNotifierTest {

    @Test
    public void postsOneNotificationThatReplacesTheLastAndCancelsWhenTapped() {
        Context context = RuntimeEnvironment.getApplication();
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        RecordingNotifier.showNotification(context, "5550000", 1, intent);
        RecordingNotifier.showNotification(context, "5551234", 2, intent);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two posts leaving one entry means both used the same tag and id, so the second replaced
        // the first instead of stacking.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification("Recording", 0);
        assertEquals("Call Recorder", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text carries the number of the later call, 5551234, after the fixed prefix, so
        // nothing of the earlier 5550000 survives.
        assertEquals("Recordings:5551234", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertSame(intent, notification.contentIntent);
    }
}
