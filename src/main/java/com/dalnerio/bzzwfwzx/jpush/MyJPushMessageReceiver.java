package com.dalnerio.bzzwfwzx.jpush;

import android.content.Context;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 推送消息接收类: hands the registration id and each opened notification's extras to DCloudPlugin.
 */
public class MyJPushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        // The id is forwarded as received, on each registration.
        DCloudPlugin.transmitGetRegistrationId(registrationId);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        // Only the extras are forwarded; the notification's title and text are not.
        DCloudPlugin.transmitNotificationOpen(message.notificationExtras);
    }
}
