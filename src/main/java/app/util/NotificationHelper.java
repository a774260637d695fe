/*
 * Wraps a Context to post notifications on one channel, whose id is repeated in both builders. On
 * API level O and above, the constructor creates that channel. A NotificationManager is fetched
 * lazily, cached, and shared by channel creation, posting and cancelling. buildNotification only
 * builds a progress notification, showCustomNotification builds one the same way and posts it
 * under the given id, and showSimpleNotification posts a plain ongoing one.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.briderio.overlayvideoimage.R;

public class NotificationHelper extends ContextWrapper {
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        super(context);
        // NotificationChannel exists only from API level O. Below it, notifications are posted
        // without a channel and the builders' own sound settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void cancelNotification(int id) {
        getNotificationManager().cancel(id);
    }

    /**
     * Creating a channel whose id already exists, as each new helper does, keeps the existing
     * channel and any settings the user has changed.
     */
    public void createNotificationChannel() {

        // create android channel
        NotificationChannel androidChannel;

        androidChannel = new NotificationChannel("com.briderio.overlayvideoimage.ANDROID",
                "Example Apps",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(true);

        AudioAttributes att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();

        // On API level O and above, this channel sound, with the sonification attributes, is what
        // plays; the builders' setSound matters only below that level.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        androidChannel.setSound(uri, att);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(androidChannel);
    }

    /**
     * Builds a notification with a progress bar.
     */
    public Notification buildNotification(String title, String message,
                                          PendingIntent pi, long when, int progress,
                                          boolean ongoing, boolean actionsVisible)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "com.briderio.overlayvideoimage.ANDROID");
        // The bar's maximum is fixed at 100, so progress reads as a percentage: 40 fills 40
        // percent. actionsVisible picks the icon and also makes the notification cancel itself
        // when tapped. setOnlyAlertOnce keeps repeated posts under one id from alerting again.
        builder.setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(actionsVisible ? R.drawable.ic_notification_progress : R.drawable.ic_notification)
                .setOngoing(ongoing)
                .setAutoCancel(actionsVisible)
                .setWhen(when)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 5);

        return builder.build();
    }

    public void showSimpleNotification(String title, String message, PendingIntent pi, int notificationId){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "com.briderio.overlayvideoimage.ANDROID")
                .setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setColor(Color.parseColor("#0a7467"))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 5);

        Notification notification = builder.build();
        getNotificationManager().notify(notificationId, notification);
    }


    public void showCustomNotification(String title, String message, PendingIntent pi, long when, int progress,
                                       boolean ongoing, boolean actionsVisible, int notificationId){

        // Posting again with an unchanged id updates the notification in place, which is how its
        // progress advances.
        Notification notification = buildNotification(title, message, pi, when, progress, ongoing, actionsVisible);

        getNotificationManager().notify(notificationId, notification);
    }


}
