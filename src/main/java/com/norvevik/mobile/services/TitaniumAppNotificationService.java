/*
 * Shows intercom call and voicemail notifications through Android's NotificationManager, and keeps
 * an in-memory map of pending app notifications keyed by notification id.
 * createNotificationChannels deletes the older call channel and creates the v2 call channel and
 * the voicemail channel; createNotification posts every notification, voicemail included, on the
 * v2 call channel. Showing a notification first cancels an earlier one matched by tag. It then
 * builds a tappable notification whose intent carries tag, type, content and user opal, and posts
 * it with the tag as its id. The queue map is created lazily, and every access to it holds a
 * single lock object. Images are downloaded synchronously on the calling thread.
 */
package com.norvevik.mobile.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.norvevik.mobile.R;
import com.norvevik.mobile.enums.NotificationType;
import com.norvevik.mobile.intercom.FullScreenCallManager;
import com.norvevik.mobile.models.TitaniumAppNotification;
import com.norvevik.mobileaccesscore.OpenpathLogging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TitaniumAppNotificationService implements ITitaniumAppNotificationService {
    private final String TITANIUM_NOTIFICATION_SERVICE_THREAD_NAME = "titanium_notification_service";
    /**
     * 30000 ms, so a scheduled update runs 30 seconds after it is queued.
     */
    private final int NOTIFICATION_UPDATE_TIMEOUT_MS = 30000;
    /**
     * This id is only ever deleted, in createNotificationChannels. Android keeps a channel's sound
     * and vibration once created, so the ring sound set in createNotificationChannel takes effect
     * only under the v2 id below.
     */
    private final String OP_CALL_NOTIFICATION_CHANNEL_ID = "op_call_notification_channel";
    private final String OP_CALL_NOTIFICATION_CHANNEL_ID_V2 = "op_call_notification_channel_v2";
    private final String OP_CALL_NOTIFICATION_CHANNEL_NAME = "Avigilon Alta Call Notification";
    private final String OP_CALL_NOTIFICATION_CHANNEL_DESCRIPTION = "Notification displays incoming calls";
    private final String OP_VOICE_MAIL_NOTIFICATION_CHANNEL_ID = "op_voicemail_notification_channel";
    private final String OP_VOICE_MAIL_NOTIFICATION_CHANNEL_NAME = "Avigilon Alta Voicemail Notification";
    private final String OP_VOICE_MAIL_NOTIFICATION_CHANNEL_DESCRIPTION = "Notification displays voicemails";

    /**
     * Pending app notifications by notificationId; enqueueing an id already present replaces the
     * earlier entry. Stays null until the first enqueue or list call, and is read or written only
     * while holding lock.
     */
    private HashMap<Integer, TitaniumAppNotification> appNotifications;
    private final Object lock = new Object();

    @Override
    public void createNotificationChannels(Context context) {
        // Deleting first is a no-op when the old channel is absent. Creating channels that already
        // exist leaves their sound and vibration as first set, so running this on every start
        // keeps the first setup.
        deleteNotificationChannel(context, OP_CALL_NOTIFICATION_CHANNEL_ID);
        createNotificationChannel(context, OP_CALL_NOTIFICATION_CHANNEL_ID_V2, OP_CALL_NOTIFICATION_CHANNEL_NAME,  OP_CALL_NOTIFICATION_CHANNEL_DESCRIPTION,NotificationManager.IMPORTANCE_HIGH, true);
        createNotificationChannel(context, OP_VOICE_MAIL_NOTIFICATION_CHANNEL_ID, OP_VOICE_MAIL_NOTIFICATION_CHANNEL_NAME,  OP_VOICE_MAIL_NOTIFICATION_CHANNEL_DESCRIPTION,NotificationManager.IMPORTANCE_HIGH, true);
    }

    @Override
    public void showIntercomNotification(Context context, String packageName, String className, int tag, String imageUrl, String message, String type, String content, String userOpal, String title) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {

            // Defaults to the tag itself. It becomes the id of an active notification from
            // packageName whose string tag parses to the same number. For example, an active
            // notification with tag "42" and id 7 leads to cancel("42", 7).
            int idToCancel = tag;
            StatusBarNotification[] currentActiveNotifications = notificationManager.getActiveNotifications();
            for(StatusBarNotification notification: currentActiveNotifications) {
                if(notification.getPackageName() != null && notification.getPackageName().equals(packageName)) {
                    // Null or non-numeric tags parse to null and are skipped, and parseIntOrNull
                    // logs each one. If several notifications match, the id of the last one wins.
                    if(parseIntOrNull(notification.getTag()) != null && parseIntOrNull(notification.getTag()) == tag) {
                        idToCancel = notification.getId();
                    }
                }
            }

            notificationManager.cancel(String.valueOf(tag), idToCancel);

            Notification notification = createNotification(context, packageName, className, imageUrl, message, type, content, tag, userOpal, title);
            // The OR keeps any defaults the builder already set and adds the default vibration.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Posted with the int tag as its id and no string tag. A later notify with the same
            // tag therefore replaces a notification posted here.
            notificationManager.notify(tag, notification);
        }
    }

    @Override
    public void showIntercomNotification(Context context, int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            // Any notification already shown under this id with no string tag is removed before
            // the new one is posted.
            notificationManager.cancel(id);
            notificationManager.notify(id, notification);
        }

    }

    @Override
    public void showIntercomMissedCallNotification() {
    }

    /**
     * Builds the notification that showIntercomNotification and updateIncomingCallNotification
     * post. Tapping it opens className in packageName with tag, type, content and userOpal as
     * extras.
     */
    private Notification createNotification(Context context, String packageName, String className, String imageUrl, String message, String type, String content, int tag, String userOpal, String title) {
        Intent i = new Intent();
        i.setClassName(packageName, className);

        Bundle bundle = new Bundle();

        bundle.putInt("tag", tag);
        bundle.putString("type", type);
        bundle.putString("content", content);
        bundle.putString("userOpal", userOpal);

        i.putExtras(bundle);

        // The tag doubles as the request code, so each tag has its own PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the new extras when the same tag is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                tag,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A null or empty title falls back to a default chosen from type.
        if (title == null || title.isEmpty()) {
            title = getDefaultNotificationTitle(context, type);
        }
        // getBitmapFromUrl returns null for a null, empty or unreachable URL, and in that case no
        // large icon is set.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, OP_CALL_NOTIFICATION_CHANNEL_ID_V2)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_icon_trans)
            .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(true)
                .setLargeIcon(getBitmapFromUrl(imageUrl))
                .setOngoing(false);

        // A non-empty URL is downloaded again and used both as the large icon and as the expanded
        // big picture. bigLargeIcon(null) hides the large icon while the notification is expanded.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Bitmap bitmap = getBitmapFromUrl(imageUrl);
            notificationBuilder
                    .setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null));
        }

        return notificationBuilder.build();
    }

    /**
     * Starts from the call title and switches to the voicemail title only when type maps to
     * OP_INTERCOM_VOICE_MESSAGE. Every other type keeps the call title.
     */
    private String getDefaultNotificationTitle(Context context, String type) {
        String title = context.getResources().getString(R.string.op_call_notification_title);
        NotificationType notificationType = NotificationType.getTypeFromString(type);

        if (notificationType == NotificationType.OP_INTERCOM_VOICE_MESSAGE) {
            title = context.getResources().getString(R.string.op_voicemail_notification_title);
        }

        return title;
    }

    @Override
    public void enqueueAppNotification(TitaniumAppNotification appNotification) {
        // The full-screen incoming-call check and launch run before the notification is stored,
        // outside the lock.
        if(FullScreenCallManager.INSTANCE.isFullScreenIncomingCallIntent(appNotification)) {
            FullScreenCallManager.INSTANCE.startIncomingCallFullScreenIntent();
        }

        synchronized (lock) {
            if(appNotifications == null) {
                appNotifications = new HashMap<>();
            }
            OpenpathLogging.d("enqueueing appNotification " + appNotification.notificationId);
            appNotifications.put(appNotification.notificationId, appNotification);
        }
    }

    @Override
    public void dequeueAppNotification(int id) {
        synchronized (lock) {
            if(appNotifications != null) {
                // The containsKey check only decides whether to log; removing an absent id would
                // change nothing.
                if(appNotifications.containsKey(id)) {
                    OpenpathLogging.d("dequeueing appNotification " + id);
                    appNotifications.remove(id);
                }
            }
        }
    }

    @Override
    public ArrayList<TitaniumAppNotification> getAppNotifications() {
        synchronized (lock) {
            if(appNotifications == null) {
                appNotifications = new HashMap<>();
            }

            // Returns a snapshot copy, so callers can iterate while other threads change the map.
            // Element order follows the HashMap, not the enqueue order.
            return new ArrayList<>(appNotifications.values());
        }
    }

    @Override
    public void clearNotificationActionsQueue() {
        synchronized (lock) {
            if(appNotifications != null) {
                appNotifications.clear();
            }
        }
    }

    /**
     * The broadcast's action is the enum's intent filter string, and the "action" extra holds its
     * action type. The ordinal is the request code, so ANSWER (0) and CANCEL (1) each get a
     * separate PendingIntent.
     */
    private PendingIntent getNotificationPendingIntent(Context context, TitaniumCallNotificationAction titaniumCallNotificationAction) {
        Intent cancelIntent = new Intent(titaniumCallNotificationAction.getIntentFilter());
        cancelIntent.putExtra("action", titaniumCallNotificationAction.getActionType());
        // Replaces any not-yet-delivered broadcast that matches this intent instead of queueing a
        // second one.
        cancelIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

        return PendingIntent.getBroadcast(context, titaniumCallNotificationAction.ordinal(), cancelIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Every channel created here vibrates with this pattern: wait 100 ms, vibrate 1000 ms, pause
     * 1000 ms, vibrate 1000 ms. Badges follow showBadge.
     */
    private void createNotificationChannel(Context context, String channelId, String channelName, String channelDescription, int importance, boolean showBadge) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.setShowBadge(showBadge);
        long[] pattern = {100, 1000, 1000, 1000};
        notificationChannel.setVibrationPattern(pattern);
        notificationChannel.enableVibration(true);

        // Only the v2 call channel gets the bundled ring sound. The voicemail channel keeps the
        // system default sound.
        if (channelId.equals(OP_CALL_NOTIFICATION_CHANNEL_ID_V2)) {
            // Builds an android.resource URI from the package name and the numeric resource id of
            // R.raw.ring.
            String soundUri = "android.resource://"  + context.getPackageName() + "/" + R.raw.ring;
            notificationChannel = updateNotificationChannelSound(notificationChannel, soundUri);
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // The channel's settings are fixed by this call the first time the id is created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returns the same channel object it was given. A null channel or URI leaves it unchanged, and
     * any exception is logged instead of thrown.
     */
    private NotificationChannel updateNotificationChannelSound(NotificationChannel notificationChannel, String soundUri) {
        try {
            OpenpathLogging.d("updating notification channel sound " + soundUri);
            if (notificationChannel == null || soundUri == null) {
                OpenpathLogging.d("cannot update notification channel sound");
                return notificationChannel;
            }

            // Plays the sound as a notification with sonification content, which sets how the
            // system routes and ducks it.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            notificationChannel.setSound(Uri.parse(soundUri), audioAttributes);
        } catch (Exception ex) {
            OpenpathLogging.e("got error updating notification channel sound", ex);
        }

        return notificationChannel;
    }

    private void deleteNotificationChannel(Context context, String channelId) {
        try {
            OpenpathLogging.d("deleting channel " + channelId);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // check if notification channel exists and if yes delete it
            if (!notificationChannelExists(context, channelId) || nm == null) {
                // Reached both when the channel does not exist and when no NotificationManager is
                // available.
                OpenpathLogging.d("cannot delete channel " + channelId);
                return;
            }
            nm.deleteNotificationChannel(channelId);
        } catch (Exception ex) {
            OpenpathLogging.e("got error deleting channel " + channelId, ex);
        }

    }

    private NotificationChannel getNotificationChannel(Context context, String channelId) {
        try {
            OpenpathLogging.d("getting channel " + channelId);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // A null manager throws NullPointerException here, and the catch turns that into null,
            // so callers read it as a missing channel.
            return nm.getNotificationChannel(channelId);
        } catch (Exception ex) {
            OpenpathLogging.e("got error getting channel " + channelId, ex);
            return null;
        }
    }

    private boolean notificationChannelExists(Context context, String channelId) {
        try {
            OpenpathLogging.d("checking is notification channel " + channelId + " exists");
            // Any failure while looking up the channel counts as "does not exist".
            return getNotificationChannel(context, channelId) != null;
        } catch (Exception ex) {
            OpenpathLogging.e("got error checking if channel " + channelId + " exists", ex);
            return false;
        }
    }

    /**
     * Failures such as a null or malformed URL, an HTTP error, or network use on the main thread
     * are printed and give null; an undecodable stream also gives null. The stream is closed by
     * try-with-resources, and the finally block disconnects the connection on every path.
     */
    private Bitmap getBitmapFromUrl(String imageUrl)    {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }

        } catch (Exception e) {
            System.out.println(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Queues one rebuild and repost of the notification 30 seconds later, on a new single-thread
     * scheduler. By default, shutdown() still runs tasks that were already delayed, so the update
     * fires and the thread ends afterwards.
     */
    private void scheduleNotificationUpdate(Context context, String packageName, String className, String imageUrl, String message, int tag, String type, String content, String userOpal, String title) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new TitaniumNotificationServiceThreadFactory(TITANIUM_NOTIFICATION_SERVICE_THREAD_NAME));

        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                updateIncomingCallNotification(context, packageName, className, imageUrl, message, tag, type, content, userOpal, title);
            }
        }, NOTIFICATION_UPDATE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    /**
     * Does not cancel first and adds no default vibration. notify with the same tag as id replaces
     * the notification in place, and any error is logged, not thrown.
     */
    private void updateIncomingCallNotification(Context context, String packageName, String className,String imageUrl, String message, int tag, String type, String content, String userOpal, String title) {
        try {
            Notification notification = createNotification(context, packageName, className, imageUrl, message, type, content, tag, userOpal, title);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(tag, notification);
        } catch (Exception e) {
            OpenpathLogging.e("could not update foreground notification", e);
        }
    }

    /**
     * Every thread it creates has the same name and maximum priority.
     */
    private class TitaniumNotificationServiceThreadFactory implements ThreadFactory {
        private final String name;

        public TitaniumNotificationServiceThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    }

    /**
     * Returns null for null, empty, non-numeric or out-of-int-range strings, logging each failure.
     * For example, "42" gives 42 and "abc" gives null.
     */
    private Integer parseIntOrNull(String string) {
        Integer value = null;
        try {
            value = Integer.parseInt(string);
        } catch(Exception e) {
            OpenpathLogging.e("error parsing int " + e.getMessage());
        }
        return value;
    }

    /**
     * Each constant pairs a broadcast action string with the value put into the "action" extra.
     * Declaration order fixes the ordinals used as request codes.
     */
    enum TitaniumCallNotificationAction {
        ANSWER("op_call_notification_answer_intent", "answer"),
        CANCEL("op_call_notification_cancel_intent", "cancel");
        private String intentFilter;
        private String actionType;

        TitaniumCallNotificationAction(String intentFilter, String actionType) {
            this.intentFilter = intentFilter;
            this.actionType = actionType;
        }

        public String getIntentFilter() {
            return intentFilter;
        }

        String getActionType() {
            return actionType;
        }
    }

}
