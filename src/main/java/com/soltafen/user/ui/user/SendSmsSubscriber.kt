/*
 * Handles the reply to the SMS-send request. On success it opens ValidCodeActivity with request
 * code 1 and type 1, passing the phone, the activity's current prefix and the WeChat fields.
 */
package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import org.jetbrains.anko.startActivityForResult

class SendSmsSubscriber(private val toastEnabled: Boolean, private val view: BaseView,
                        base: BaseView, private val activity: BindPhoneActivity,
                        private val phone: String) : RespSubscriber<JsonObject>(base) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        activity.startActivityForResult<ValidCodeActivity>(1, "type" to 1, "phone" to phone, "areaNo" to activity.prefix,
                "openId" to activity.openId, "unionId" to activity.unionId, "wxData" to activity.wxData)
    }

    /**
     * Toasts depend on the constructor flag; BindPhoneActivity passes true.
     */
    override fun showToast() = toastEnabled

    /**
     * Only delegates to the base error handling.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
