// Stand-in for the XG (TPNS) push SDK (not served here): a registration result; a stand-in with no push server
// registers nowhere, so it carries nothing.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
