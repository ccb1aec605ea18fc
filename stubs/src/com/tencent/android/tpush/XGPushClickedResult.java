// Stand-in for the XG (TPNS) push SDK (not served here): a notification that was clicked.
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushTextMessage {
    public XGPushClickedResult(XGPushTextMessage message) {
        super(message.getTitle(), message.getContent(), message.getCustomContent(), message.getPushChannel());
    }
}
