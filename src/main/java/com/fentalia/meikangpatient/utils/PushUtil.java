/*
 * Turns incoming IM messages into status-bar notifications. The single instance subscribes to
 * MessageEvent as soon as it is built. Each TIMMessage it receives produces one notification with
 * a fresh id, so notifications stack instead of replacing one another.
 */
package com.fentalia.meikangpatient.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MedicalSystemApplication;
import com.tencent.TIMMessage;
import com.tencent.qcloud.presentation.event.MessageEvent;

import java.util.Observable;
import java.util.Observer;

/**
 * 消息通知：IM登录后创建，监听新消息，每条新消息在通知栏提示一次。
 */
public class PushUtil implements Observer {
    private static final String CHANNEL = "message";
    private static PushUtil instance;
    private int pushNum = 0;

    private PushUtil() {
        // Subscribing in the constructor means listening starts on the first getInstance() call
        // and is never removed.
        MessageEvent.getInstance().addObserver(this);
    }

    /**
     * synchronized so that two threads calling at once cannot create two instances and subscribe
     * twice.
     */
    public static synchronized PushUtil getInstance() {
        if (instance == null) {
            instance = new PushUtil();
        }
        return instance;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Other objects sent through MessageEvent are ignored.
        if (data instanceof TIMMessage) {
            Context context = MedicalSystemApplication.getContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels are required from Android O on; creating one again with
                // the same id does not add a second channel.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.push_new_message))
                    .setAutoCancel(true);
            // The id is incremented before use, so the first notification has id 1 and each later
            // one gets a new id.
            manager.notify(++pushNum, builder.build());
        }
    }
}
