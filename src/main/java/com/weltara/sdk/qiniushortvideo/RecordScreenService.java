/*
 * Foreground service that carries the screen-capture grant. It reads the permission result and
 * notification text from its start intent, posts a notification to go foreground, and then hands
 * the grant to QiniuShortVideo to begin recording. When it is destroyed, its notification is
 * removed.
 */
package com.weltara.sdk.qiniushortvideo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 这是处于录屏服务的 Service。
 */
public class RecordScreenService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system carries no intent and so no capture grant: nothing to record.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Both codes fall back to -1 when the extras are absent.
        int requestCode = intent.getIntExtra("requestCode",-1);
        int resultCode = intent.getIntExtra("resultCode",-1);
        Intent data = intent.getParcelableExtra("data");
        String n_title = intent.getStringExtra("n_title");
        String n_content = intent.getStringExtra("n_content");

        if (n_title == null || n_title.equals("")) {
            n_title = "record screen";
        }

        if (n_content == null || n_content.equals("")) {
            n_content = "is running......";
        }

        // The service goes foreground before the grant is handed on, because media projection on
        // newer Android needs a running foreground service before capture starts.
        createNotificationChannel(n_title, n_content);
        QiniuShortVideo.getInstance().startRecordScreen(requestCode,resultCode,data);
        // The base class returns START_STICKY by default, so the system may restart the service
        // with a null intent, which the check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel(String content_title,String content_text){
        String packageName = this.getPackageName();
        // The icon is found by the drawable name "not"; the id is 0 if the app has no such
        // drawable.
        int pngId = this.getResources().getIdentifier("not","drawable",packageName);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        String channelId = "channel_record_screen";

        // NotificationChannel exists only from API 26, so this path needs API 26 or later.
        NotificationChannel notificationChannel = new NotificationChannel(channelId,"recorder",NotificationManager.IMPORTANCE_DEFAULT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId)
                .setContentTitle(content_title)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),pngId))
                .setSmallIcon(pngId)
                .setContentText(content_text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        notificationManagerCompat.createNotificationChannel(notificationChannel);
        Intent nullIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,nullIntent,PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // The fixed id 10001 means each new start replaces the same notification rather than
        // adding another.
        startForeground(10001,builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification from the shade.
        stopForeground(true);
    }

}
