/*
 * Checks the push-message service by handing data maps straight to onMessageReceived and reading
 * what it posts through Robolectric's shadow notification manager. Notifications are looked up by
 * the hash code of the message's "id" field, so every lookup here depends on the service posting
 * under that number. JUnit makes a new instance per test, so each test gets its own service,
 * manager and shadow.
 */
package com.dorvinex.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.util.ProStatusUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {
    /**
     * Field initialisers run in order, so the service exists and has run onCreate before the
     * manager is fetched from it.
     */
    private final MyFCMService service = Robolectric.buildService(MyFCMService.class).create().get();
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notes = shadowOf(manager);

    private void send(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The service reads its JSON from the "message" key; the string is passed as is, so malformed
     * JSON reaches the service unchanged.
     */
    private void send(String message) {
        send(Collections.singletonMap("message", message));
    }

    /**
     * Returns the intent a tap would fire; the notification must already be posted under the id's
     * hash code.
     */
    private Intent tap(String id) {
        return shadowOf(notes.getNotification(id.hashCode()).contentIntent).getSavedIntent();
    }

    @Test
    public void aMessageIsShownOnceAndOpensTheBoardOrItsUrl() {
        // Resolving the messaging action proves the manifest routes it to this service and keeps
        // the service unexported.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        ServiceInfo declared = service.getPackageManager().resolveService(event, 0).serviceInfo;
        assertEquals(MyFCMService.class.getName(), declared.name);
        assertFalse(declared.exported);
        send("{\"type\":99,\"title\":\"Hello\",\"msg\":\"New puzzles\",\"id\":\"a1\"}");
        Notification n = notes.getNotification("a1".hashCode());
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New puzzles", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.dorvinex.analysisgenbro", n.getChannelId());
        assertEquals(BoardActivity.class.getName(), tap("a1").getComponent().getClassName());
        // After the user clears everything, the same id is sent again and nothing appears, so the
        // service remembers ids it has already shown.
        manager.cancelAll();
        send("{\"type\":99,\"title\":\"Hello\",\"msg\":\"New puzzles\",\"id\":\"a1\"}");
        assertEquals(0, notes.size());
        // With an "action" field the tap opens that address with ACTION_VIEW instead of the board.
        send("{\"type\":99,\"title\":\"T\",\"msg\":\"M\",\"id\":\"a2\",\"action\":\"https://example.org/p\"}");
        assertEquals(Intent.ACTION_VIEW, tap("a2").getAction());
        assertEquals("https://example.org/p", tap("a2").getDataString());
    }

    @Test
    public void proTypesAndBadMessagesShowNothingAndGrantNothing() {
        // Types 97 and 96, a message without a type, truncated JSON and an empty map all post
        // nothing and throw nothing.
        send("{\"type\":97}");
        send("{\"type\":96}");
        send("{\"title\":\"T\",\"msg\":\"M\",\"id\":\"a3\"}");
        send("{\"type\":99,");
        send(Collections.emptyMap());
        assertEquals(0, notes.size());
        assertFalse(ProStatusUtil.isPro(service));
    }

    @Test
    public void aNewTokenIsStoredAndSubscribesToTheGlobalTopic() {
        // The token lands in the app's preference and the messaging instance records the
        // "atglobal" topic.
        service.onNewToken("tok1");
        assertEquals("tok1", AppUtils.getPreferenceString(service));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("atglobal"));
    }
}
