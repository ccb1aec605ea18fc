// Stand-in for the XG (TPNS) push SDK (not served here): a plain push receiver. A delivered pass-through message
// (ACTION_PUSH_MESSAGE) goes to onTextMessage; a notification report (ACTION_FEEDBACK, extra "type" "showed" or
// "clicked") to onNotificationShowedResult or onNotificationClickedResult. Extras: title, content,
// custom_content (a JSON text, "" when absent), push_channel.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";

    /**
     * Only pushed messages and notification reports reach a handler in this stub. The SDK's own
     * receiver also delivers registration, tag, account and attribute results to the methods
     * below.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String custom = intent.getStringExtra("custom_content");
        XGPushTextMessage message = new XGPushTextMessage(title, content, custom == null ? "" : custom,
                intent.getIntExtra("push_channel", 0));
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, message);
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            if ("clicked".equals(intent.getStringExtra("type"))) {
                onNotificationClickedResult(context, new XGPushClickedResult(message));
            } else if ("showed".equals(intent.getStringExtra("type"))) {
                onNotificationShowedResult(context, new XGPushShowedResult(message));
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attributeName);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attributeName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult message);
}
