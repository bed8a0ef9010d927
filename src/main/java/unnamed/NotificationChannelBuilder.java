/*
 * Collects notification channel settings with defaults and turns them into a platform
 * NotificationChannel. The nested Builder creates the instance and build returns that same object,
 * so later Builder calls still change it. createNotificationChannel copies the fields onto a new
 * channel on API 26 and later and returns null below that.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.util.Preconditions;

public class NotificationChannelBuilder {

    public final String channelId;
    public CharSequence channelName;
    public int importance;
    public String description;
    public String groupId;
    public boolean showBadge = true;
    public boolean enableLights;
    public boolean enableVibration;
    /**
     * Defaults to the system default notification sound; lightColor defaults to transparent.
     */
    public Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
    public int lightColor = Color.TRANSPARENT;
    public long[] vibrationPattern;
    public String conversationId;
    public String parentChannelId;
    /**
     * Stays null below API 21, where the constructor leaves it unset.
     */
    public AudioAttributes audioAttributes;

    public static class Builder {
        public final NotificationChannelBuilder channel;

        public Builder(String channelId, int importance) {
            channel = new NotificationChannelBuilder(channelId, importance);
        }

        public NotificationChannelBuilder build() {
            return channel;
        }

        public Builder setName(CharSequence name) {
            channel.channelName = name;
            return this;
        }
    }

    public NotificationChannelBuilder(String id, int importance) {
        // A null id throws at construction.
        this.channelId = Preconditions.checkNotNull(id);
        this.importance = importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
        }
    }

    public NotificationChannel createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);
        channel.setGroup(groupId);
        channel.setShowBadge(showBadge);

        channel.setSound(soundUri, audioAttributes);
        channel.enableLights(enableLights);
        channel.setLightColor(lightColor);
        channel.setVibrationPattern(vibrationPattern);
        channel.enableVibration(enableVibration);

        // Conversation settings are applied only on API 30 and later, and only when both the
        // parent channel id and the conversation id are set.
        if (Build.VERSION.SDK_INT >= 30) {
            if (parentChannelId != null && conversationId != null) {
                channel.setConversationId(parentChannelId, conversationId);
            }
        }

        return channel;
    }
}
