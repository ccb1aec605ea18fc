/*
 * Receives WeChat SDK callbacks for payment, login authorization and message sharing, and turns
 * each into an activity result. Each result uses code 10 and carries a "mess" string extra. WeChat
 * launches the activity; onCreate and onNewIntent pass the intent to IWXAPI.handleIntent, which
 * calls back onReq or onResp on this object. For authorization, the returned code is first posted
 * to the server. The activity stays open until that call answers.
 */
package com.calteren.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.calteren.app.base.NetWork
import com.calteren.app.base.NetWorkCallback
import com.calteren.app.base.User
import com.calteren.app.util.WXUtil
import com.calteren.app.util.showToast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity: Activity(),IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so onCreate must run first.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The third argument false turns off the SDK's signature check for this instance.
        api = WXAPIFactory.createWXAPI(this, WXUtil.APP_ID, false)
        try {
            // If handleIntent throws, the stack trace is printed and the activity stays open
            // without finishing.
            api?.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest WeChat intent before it is dispatched.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(request: BaseReq?) {
        Log.d("Req:======", request?.toString())
    }

    override fun onResp(response: BaseResp?) {
        Log.d("Resp:======", response?.toString())
        // A null response, or any type not listed below, matches no branch. The activity then
        // neither sets a result nor finishes.
        when(response?.type) {
            ConstantsAPI.COMMAND_PAY_BY_WX ->{
                // Any errCode other than ERR_OK, including a user cancel, is reported as a payment
                // failure with the same result code 10.
                if(response.errCode == BaseResp.ErrCode.ERR_OK){
                    val intent = Intent()
                    intent.putExtra("mess", "支付成功")
                    setResult(10, intent)
                    finish()
                } else{
                    val intent = Intent()
                    intent.putExtra("mess", "支付失败")
                    setResult(10, intent)
                    finish()
                }
            }
            ConstantsAPI.COMMAND_SENDAUTH -> {
                if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                    showToast(this, "授权成功")
                    //用户同意，将授权 code 提交给服务器
                    val code: String ? = (response as SendAuth.Resp).code

                    // Sends the authorization code together with agentUuid, and passes User.token
                    // in the second map.
                    NetWork.post(
                        NetWork.baseUrl + "/dispatcher/callback/app",
                        mapOf(
                            "agentUuid" to User.agentUuid,
                            "code" to code
                        ),
                        mapOf("token" to User.token),
                        object : NetWorkCallback {
                            override fun onSuccess(result: Any?) {
                                // The activity finishes for a Map result or on an error. Any other
                                // result leaves it open.
                                if (result is Map<*, *>) {
                                    showToast(this@WXEntryActivity, "授权成功")
                                    val name = result["wxName"] as? String
                                    // The result is set only when wxName is a String. Otherwise
                                    // the activity finishes without calling setResult, so the
                                    // caller gets RESULT_CANCELED.
                                    name?.let {
                                        val intent = Intent()
                                        intent.putExtra("mess", name)
                                        setResult(10, intent)

                                    }
                                    finish()
                                }

                            }

                            // A failed server call finishes the activity without a result or a
                            // toast.
                            override fun onError(err: String) {
                                finish()
                            }
                        }
                    )

                } else {
                    showToast(this, "授权失败")
                    finish()
                }
            }
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                // Only ERR_OK counts as a successful share; every other code returns the failure
                // message.
                if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                    val intent = Intent()
                    intent.putExtra("mess", "分享成功")
                    setResult(10, intent)
                    finish()
                } else {
                    val intent = Intent()
                    intent.putExtra("mess", "分享失败")
                    setResult(10, intent)
                    finish()
                }
            }
        }
    }
}
