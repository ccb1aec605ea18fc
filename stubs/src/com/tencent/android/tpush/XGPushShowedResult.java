// Stand-in for the XG (TPNS) push SDK (not served here): a notification that was shown.
package com.tencent.android.tpush;

public class XGPushShowedResult extends XGPushTextMessage {
    public XGPushShowedResult(XGPushTextMessage message) {
        super(message.getTitle(), message.getContent(), message.getCustomContent(), message.getPushChannel());
    }
}
