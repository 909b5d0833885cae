/*
 * IntentService that handles GCM push messages on a worker thread. It parses the JSON "msg" extra
 * and stores each message that has text in the notifications database. When the message is
 * addressed to the active account, updateNotification reads back the unread messages, including
 * the one just inserted, and rebuilds one system notification for that user. Both the early return
 * and the normal end of onHandleIntent release the wake lock held by PushReceiver.
 */
package com.jalberix.wialon_client.services;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.receivers.PushReceiver;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UIUtils;

public class PushService extends IntentService {

    /**
     * Value of the sound setting that means no custom sound; any other value is mapped to a raw
     * resource.
     */
    private static final int NO_SOUND = 0;

    private MediaPlayer player;

    public PushService() {
        super(IntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The getExtras method returns the message data as key-value pairs. It might
        // be empty so check:
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType method returns a string describing the kind of message
        // sent through GCM.
        //
        // Message types include:
        //
        //     send_error - GCM was unable to deliver a message.
        //     deleted_messages - the server has deleted pending messages.
        //     gcm - a normal GCM message.
        //
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only normal GCM messages
             * are handled, everything else is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // A missing "msg" extra defaults to "{}", which parses to an empty object and then
                // leaves through the branch for a missing "t".
                String msg = extras.getString("msg", "{}");
                JsonElement msgElem = new JsonParser().parse(msg);
                // Non-object JSON, such as an array or a bare string, skips all storing and
                // notifying.
                if (msgElem.isJsonObject()) {
                    JsonObject msgJson = msgElem.getAsJsonObject();
                    if (msgJson == null || !msgJson.has("t")) {
                        // Release the wake lock provided by the WakefulBroadcastReceiver.
                        PushReceiver.completeWakefulIntent(intent);
                        // Returning here skips the release at the end of the method, which is why
                        // the wake lock is released just above.
                        return;
                    }
                    // Field "t" is the displayed text and is the only required field; every other
                    // field is optional.
                    String text = msgJson.get("t").getAsString();
                    String userName = null;
                    Long userId = null;
                    int serverHash = 0;
                    String customParams = "";

                    // Custom params "cp" name the target user: "un" is the name, "ui" the id and
                    // "uh" the hash. Absent keys leave a null name or id and a zero hash. The
                    // whole object is kept as a string for the database.
                    JsonElement cp = msgJson.get("cp");
                    if (cp != null && cp.isJsonObject()) {
                        customParams = cp.toString();
                        if (cp.getAsJsonObject().has("un")) {
                            userName = cp.getAsJsonObject().get("un").getAsString();
                        }
                        if (cp.getAsJsonObject().has("ui")) {
                            userId = cp.getAsJsonObject().get("ui").getAsLong();
                        }
                        if (cp.getAsJsonObject().has("uh")) {
                            serverHash = cp.getAsJsonObject().get("uh").getAsInt();
                        }
                    }

                    Long unitId = null;
                    String params = "";
                    String notificationName = "";
                    // The default timestamp is the current time in whole seconds, for example
                    // 5,999 ms becomes 5; a "tm" field in "p" replaces it.
                    long time = System.currentTimeMillis() / 1000;
                    if (msgJson.has("p")) {
                        JsonElement p = msgJson.get("p");
                        if (p != null) {
                            // The raw "p" text is stored whatever its JSON type; fields are read
                            // out of it only when it is an object.
                            params = p.toString();

                            if (p.isJsonObject()) {
                                if (p.getAsJsonObject().has("nf")) {
                                    notificationName = p.getAsJsonObject().get("nf").getAsString();
                                }
                                if (p.getAsJsonObject().has("uid")) {
                                    unitId = p.getAsJsonObject().get("uid").getAsLong();
                                }
                                if (p.getAsJsonObject().has("tm")) {
                                    time = p.getAsJsonObject().get("tm").getAsLong();
                                }
                            }
                        }
                    }

                    // The message is stored before the account check, so messages for other users
                    // are still saved even though no system notification is shown for them.
                    NotificationsDbHelper.getInstance(this).insertNotification(serverHash, userId, unitId, text, params, customParams, notificationName, time);

                    Account account = WialonAccountGeneral.getAppActiveAccount(this, getString(R.string.wialon_account_type));
                    if (account != null && account.name != null) {
                        String accountName = account.name;
                        // An account name such as "name\suffix" is cut to "name" so it can be
                        // compared with the "un" user name. split takes a regex, so the backslash
                        // is escaped twice, once for Java and once for the regex.
                        if (accountName.contains("\\")) {
                            accountName = accountName.split("\\\\")[0];
                        }
                        // Only a push whose user name matches the active account and whose hash is
                        // zero (an absent or zero "uh") updates the status bar entry.
                        if (userName != null && accountName.equals(userName) && serverHash == 0) {
                            updateNotification(serverHash, userId, userName);
                        }
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PushReceiver.completeWakefulIntent(intent);
    }

    private void updateNotification(int serverHash, Long userId, String userName) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("push_notification_show", true);
        // If MainActivity is already in the task, the activities above it are cleared instead of
        // another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across pushes and
        // replaces its extras each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(userName);

        String content = null;

        // At most 20 unread messages become inbox lines. The first text returned also becomes the
        // collapsed content text, which stays null when none are returned.
        NotificationsDbHelper.Notification[] notifications = NotificationsDbHelper.getInstance(this).getUnreadNotifications(serverHash, userId, 20);
        if (notifications != null) {
            for (NotificationsDbHelper.Notification notification : notifications) {
                if (content == null) {
                    content = notification.text;
                }
                style.addLine(notification.text);
            }
        }
        style.setSummaryText(getString(R.string.app_name));

        // The badge number comes from a separate count query, so it can be larger than the 20
        // lines shown.
        int count = NotificationsDbHelper.getInstance(this).getUnreadNotificationsCount(serverHash, userId);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(userName)
                        .setStyle(style)
                        .setColor(getResources().getColor(R.color.main_white))
                        .setNumber(count)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{300, 300})
                        .setContentText(content)
                        .setContentIntent(contentIntent);

        int soundNumber = LocalSettings.getNotificationSound(this);
        // With the no-sound value, no sound is set on the builder; a resource id of 0 is never a
        // valid Android resource, so that case is skipped too.
        if (soundNumber != NO_SOUND) {
            int res = UIUtils.getSoundRawResource(this, soundNumber);
            if (res != 0) {
                builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + res));
            }
        }

        // The id is the user id truncated to int (0 without one), so later pushes for the same user
        // replace the same notification.
        notificationManager.notify(userId == null ? 0 : userId.intValue(), builder.build());
    }
}
