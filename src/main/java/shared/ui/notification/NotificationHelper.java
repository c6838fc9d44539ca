/*
 * Builds a default-importance notification channel with a localized name and description, picks
 * its sound from the sound argument, and registers it with the system NotificationManager before
 * returning it.
 */
package shared.ui.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

public class NotificationHelper {

    /**
     * Creates and registers a notification channel. sound is a raw resource for the channel's
     * sound, 0 for a silent channel, or -1 for the default sound.
     */
    public static NotificationChannel createChannel(Context context, int sound, int nameId, int descriptionId,
                                                    String channelId) {
        NotificationChannel channel = new NotificationChannel(channelId, context.getString(nameId),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(descriptionId));
        if (sound == 0) {
            // A null sound makes the channel silent; for any negative value setSound is never
            // called, which keeps the system default sound.
            channel.setSound(null, null);
        } else if (sound > 0) {
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        // Registering an id that already exists updates only its name and description, so the
        // sound stays as first created.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }
}
