/*
 * Handles Firebase messages. It turns each message's data pairs into a Bundle, broadcasts that
 * inside the app and posts a notification that reopens MainActivity with it. A new registration
 * token is stored in Variable.RegId and announced through the same broadcast, with Push_flag set
 * to GCMRegOK. The broadcast is limited to this package by setPackage.
 */
package tw.com.pelmedor.tzmlapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import cc.tool.Variable;

/**
 * Receives Firebase Cloud Messaging: hands each push to the running app as the DISPLAY_MESSAGE
 * broadcast and posts a notification whose tap starts MainActivity with it as PUSH.
 */
public class PushMessagingService extends FirebaseMessagingService {
    static final String DISPLAY_MESSAGE = "tw.com.pelmedor.tzmlapp.DISPLAY_MESSAGE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle bd = new Bundle();
        // Only the data payload is copied; a notification payload is not read.
        for (Map.Entry<String, String> e : remoteMessage.getData().entrySet())
            bd.putString(e.getKey(), e.getValue());
        display(bd);

        // The millisecond clock cut to int is both the notification id and the PendingIntent
        // request code, so pushes at different milliseconds keep their own notification and tap
        // extras.
        int id = (int) System.currentTimeMillis();
        Intent open = new Intent(this, MainActivity.class).putExtra("PUSH", bd).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A mutability flag is required on newer platform levels. FLAG_UPDATE_CURRENT refreshes
        // the extras if a request code repeats.
        PendingIntent tap = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // Creating a channel whose id already exists leaves it as it is, so this can run on every
        // push.
        nm.createNotificationChannel(new NotificationChannelCompat.Builder("push", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.app_name)).build());
        nm.notify(id, new NotificationCompat.Builder(this, "push").setSmallIcon(R.drawable.loading)
                .setContentTitle(bd.getString("Title")).setContentText(bd.getString("message"))
                .setContentIntent(tap).setAutoCancel(true).build());
    }

    @Override
    public void onNewToken(String token) {
        Variable.RegId = token;
        Bundle bd = new Bundle();
        bd.putString("Push_flag", "GCMRegOK");
        display(bd);
    }

    // Hands the bundle to MainActivity's DISPLAY_MESSAGE receiver.
    private void display(Bundle bd) {
        sendBroadcast(new Intent(DISPLAY_MESSAGE).setPackage(getPackageName()).putExtra("message", bd));
    }
}
