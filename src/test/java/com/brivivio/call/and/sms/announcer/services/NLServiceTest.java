/*
 * Exercises NLService, a notification listener, on Robolectric's shadow of active notifications. A
 * posted notification has its title and text logged, and a removed one is broadcast. A command
 * broadcast lists or clears notifications only after the custom NOTIFICATION_COMMAND permission is
 * granted. events reads the broadcasts sent from a given index on and reduces each to its action
 * plus its event extra.
 */
package com.brivivio.call.and.sms.announcer.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test, so each test gets its own created listener and
     * shadow.
     */
    private final NLService service = Robolectric.buildService(NLService.class).create().get();
    private final ShadowNotificationListenerService shadow = shadowOf(service);

    private Notification notification(String title, String text) {
        return new Notification.Builder(app, "sms").setContentTitle(title).setContentText(text).build();
    }

    /**
     * Skips broadcasts before index from. Each entry is the action, a space and the event extra,
     * taken from the first of the two extra keys that is set.
     */
    private List<String> events(int from) {
        List<String> events = new ArrayList<>();
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (Intent intent : intents.subList(from, intents.size())) {
            String event = intent.getStringExtra("notification<em>event");
            events.add(intent.getAction() + " " + (event != null ? event : intent.getStringExtra("notification</em>event")));
        }
        return events;
    }

    @Test
    public void postedIsLoggedAndRemovedIsBroadcast() {
        // Puts the notification in the shadow's active list, then hands it to onNotificationPosted
        // as the system would.
        shadow.addActiveNotification("com.example.sms", 1, notification("Alice", "Hello"));
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        // The title and text are logged under the tags Title and Text.
        assertEquals("Alice", ShadowLog.getLogsForTag("Title").get(0).msg);
        assertEquals("Hello", ShadowLog.getLogsForTag("Text").get(0).msg);

        // events(0) counts from the test's first broadcast, so this removal must be the only
        // broadcast so far.
        service.onNotificationRemoved(service.getActiveNotifications()[0]);
        assertEquals(List.of("com.example.nlsexample.NOTIFICATION<em>LISTENER</em>EXAMPLE onNotificationRemoved :com.example.smsn"),
                events(0));
    }

    @Test
    public void receiverTakesCommandsOnlyFromPermittedSenders() {
        shadow.addActiveNotification("com.example.sms", 1, notification("Alice", "Hello"));
        shadow.addActiveNotification("com.example.mail", 2, notification("Bob", "Hi"));
        // Before the permission is granted, clearall has no effect and both notifications stay.
        Intent command = new Intent("com.example.nlsexample.NOTIFICATION<em>LISTENER</em>SERVICE<em>EXAMPLE");
        app.sendBroadcast(command.putExtra("command", "clearall"));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(2, service.getActiveNotifications().length);

        shadowOf(app).grantPermissions("com.brivivio.call.and.sms.announcer.permission.NOTIFICATION_COMMAND");
        // size + 1 skips every earlier broadcast and also the list command about to be sent, so
        // events sees only the replies.
        int sent = shadowOf(app).getBroadcastIntents().size() + 1;
        app.sendBroadcast(command.putExtra("command", "list"));
        shadowOf(app.getMainLooper()).idle();
        String action = "com.example.nlsexample.NOTIFICATION";
        // The replies are a separator line, then one line per notification with its id and package
        // in the order added, then a closing title line.
        assertEquals(List.of(action + "</em>LISTENER<em>EXAMPLE =====================",
                action + "<em>LISTENER</em>EXAMPLE 1 com.example.smsn",
                action + "<em>LISTENER</em>EXAMPLE 2 com.example.mailn",
                action + "</em>LISTENER<em>EXAMPLE ===== Notification List ===="), events(sent));

        // Once the permission is granted, clearall removes both active notifications.
        app.sendBroadcast(command.putExtra("command", "clearall"));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(0, service.getActiveNotifications().length);
    }
}
