/*
 * Receives JPush callbacks: registration ids, custom messages and arrived notifications are only
 * logged, while an opened notification launches an activity. The opened handler wraps the
 * notification's message id in a MessageBean and starts MessageActivity with it. When that id is
 * empty it starts SplashActivity instead. Either way the activity starts in a new task, with the
 * activities above it in the stack cleared.
 */
package com.qh.tesla.receiver;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.ui.MessageActivity;
import com.qh.tesla.ui.SplashActivity;
import com.qh.tesla.util.LogUtil;

public class MyReceiver extends JPushMessageReceiver {
    @Override
    public void onRegister(Context context, String s) {
        super.onRegister(context, s);
        LogUtil.logWarn("JIGUANG-Example", "[MyReceiver] 接收Registration Id : " + s);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        LogUtil.logWarn("JIGUANG-Example", "[MyReceiver] 接收到推送下来的自定义消息: " + customMessage);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
        LogUtil.logWarn("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知");

        LogUtil.logWarn("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知的ID: " + notificationMessage);

    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
        LogUtil.logWarn("JIGUANG-Example", "[MyReceiver] 用户点击打开了通知");
        Intent intent = new Intent(AppContext.getInstance(), MessageActivity.class);
        MessageBean bean = new MessageBean();
        bean.setMessageId(notificationMessage.msgId);
        // The comparison is made on the literal, so a null msgId does not throw and keeps
        // MessageActivity as the target.
        if ("".equals(notificationMessage.msgId)) {
            intent = new Intent(AppContext.getInstance(), SplashActivity.class);
        }
        // The bean is attached whichever activity was chosen above.
        intent.putExtra("bean", bean);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no task of its own
        // to start an activity in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
