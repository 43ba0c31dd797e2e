package a.e.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the shrunk AndroidX notification builder, under the names its callers use:
 * m is the Notification template whose icon, defaults and flags they set, g the content intent,
 * h the priority, c(..) the title, b(..) the text and a() builds, through the platform's
 * Notification.Builder.
 */
public class h {
    public final Context context;
    public final String channelId;
    public final Notification m = new Notification();
    public PendingIntent g;
    public int h;
    public CharSequence title;
    public CharSequence text;

    public h(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public h c(CharSequence title) {
        this.title = title;
        return this;
    }

    public h b(CharSequence text) {
        this.text = text;
        return this;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(m.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(g)
                .setPriority(h)
                .build();
        // Only the icon, defaults and flags of m reach the result, whereas AndroidX's
        // NotificationCompat.Builder also copies fields such as when, sound, vibrate and lights.
        notification.defaults = m.defaults;
        notification.flags |= m.flags;
        return notification;
    }
}
