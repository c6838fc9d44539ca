/*
 * Handles Firebase data messages whose "message" field holds a JSON object, and dispatches on its
 * integer "type". Type 99 shows a notification, at most once per message id; types 97 and 96 are
 * passed to ProStatusUtil; other types are ignored. Ids already shown are kept as a JSON array
 * string in default preferences, and every type-99 message is logged as an event whether it was
 * shown or not. A new token is saved, and the app then subscribes to the "atglobal" topic.
 */
package com.dorvinex.analysis;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.common.R;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.util.ProStatusUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFCMService extends FirebaseMessagingService {

    static final private String packageName = new String("com.dorvinex.analysis");
    /**
     * No separator is added, so the value is "com.dorvinex.analysisgenbro".
     */
    public static final String genbroTopic = packageName + "genbro";
    /**
     * A color resource id, not a color value. showNotification resolves it through
     * getResources().getColor.
     */
    private static final int notificationColor = R.color.colorAccent;

    /**
     * Tapping opens BoardActivity. CLEAR_TOP together with SINGLE_TOP reuses an existing instance
     * instead of stacking a new one, and FLAG_ONE_SHOT lets the PendingIntent fire only once.
     */
    private PendingIntent createMainPendingIntent() {
        Intent resultIntent = new Intent(this, BoardActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Opens the "action" string with ACTION_VIEW, for example a web address opens in a browser.
     * Request code 0 is shared with the main intent.
     */
    private PendingIntent createUrlPendingIntent(String url) {
        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        resultIntent.setData(uri);
        return PendingIntent.getActivity(this, 0, resultIntent, 0);
    }

    /**
     * "title", "msg" and "id" are required: getString throws JSONException when one is missing,
     * and onMessageReceived catches it, so no notification is shown. "action" is optional, because
     * optString gives "" when it is absent.
     */
    private void handleMessage(JSONObject data, String topic) throws JSONException {
        String title = data.getString("title");
        String messageBody = data.getString("msg");
        String id = data.getString("id");
        String action = data.optString("action");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Holds every id shown so far as a JSON array string, for example ["a1","b2"]. A new id is
        // appended and then written back below.
        String prevMessageIds = prefs.getString("gcm_message_id", null);

        JSONArray idsArr = null;
        boolean seen = false;
        if (TextUtils.isEmpty(prevMessageIds) == false) {
            idsArr = new JSONArray(prevMessageIds);
            for (int i = 0; i < idsArr.length(); i++) {
                String st = idsArr.getString(i);
                if (id.equals(st)) {
                    seen = true;
                    break;
                }
            }
        }
        // For a duplicate id the notification is skipped, but the analytics event below is still
        // logged.
        if (seen == false) {
            if (idsArr == null) {
                idsArr = new JSONArray();
            }
            idsArr.put(id);
            String idsString = idsArr.toString();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("gcm_message_id", idsString);
            PrefsUtil.apply(edit);

            PendingIntent pendingIntent;
            // The notification id comes from the message id's hash, so reposting the same id would
            // replace the earlier notification rather than add another.
            int code = id.hashCode();
            if (TextUtils.isEmpty(action))
                pendingIntent = createMainPendingIntent();
            else
                pendingIntent = createUrlPendingIntent(action);
            // Posted on the genbroTopic channel, which MyApplication creates on API 26 and later.
            showNotification(title, messageBody, pendingIntent, notificationColor, code, topic, 0);
        }
        // The event always records type 99 and status 0, whether or not the message was a
        // duplicate.
        String[] keys = {"id", "type", "action", "status"};
        Object[] values = {id, 99, action, 0};
        AppUtils.logEvent(getApplicationContext(), "FCM", keys, values);
    }

    private void handlePayload(String messageString) throws JSONException {
        if (messageString != null) {
            JSONObject data = new JSONObject(messageString);
            // A missing or non-integer "type" throws JSONException, which is caught by the caller.
            // Types other than 99, 97 and 96 fall through the switch and do nothing.
            int type = data.getInt("type");
            switch (type) {
                case 99:
                {
                    handleMessage(data, genbroTopic);
                    break;
                }
                case 97:
                {
                    Context ctx = getApplicationContext();
                    ProStatusUtil.onPushType97(ctx);
                    break;
                }
                case 96:
                {
                    Context ctx = getApplicationContext();
                    ProStatusUtil.onPushType96(ctx);
                    break;
                }
            }
        }
    }

    private void showNotification(String messageTitle, String messageBody, PendingIntent contentIntent, int notificationColor, int code, String topic, int duration) {

        // The topic argument serves as the notification channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, topic)
                .setSmallIcon(R.drawable.ic_notif_stopped);
        builder.setColor(getResources().getColor(notificationColor));
        builder.setContentTitle(messageTitle);
        builder.setContentText(messageBody);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with the same code replaces the one already posted.
        mNotificationManager.notify(code, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Map<String, String> data = message.getData();
        // Only data payloads are handled; a message with empty data is ignored. If the "message"
        // key is missing, the null value makes handlePayload do nothing.
        if(data.size() > 0)
        {
            String messageString = data.get("message");
            try {
                handlePayload(messageString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNewToken(String deviceToken) {
        super.onNewToken(deviceToken);
        Context applicationContext = getApplicationContext();
        // The token is saved before the topic subscription starts. The success listener is empty,
        // so the result of subscribing is not acted on.
        AppUtils.savePreferenceString(applicationContext, deviceToken);
        Task<Void> voidTask = FirebaseMessaging.getInstance().subscribeToTopic("atglobal");
        voidTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
    }
}
