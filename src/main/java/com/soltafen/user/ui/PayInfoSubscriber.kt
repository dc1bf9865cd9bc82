/*
 * Takes the JSON body of a successful request, maps it onto PayInfo with Gson, and hands the
 * result to PayUtil.weChatPay to start a payment. Errors get only the base subscriber's handling.
 */
package com.soltafen.user.ui

import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.soltafen.user.models.PayInfo
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil

class PayInfoSubscriber(
    private val showToast: Boolean,
    private val viewB: BaseView,
    view: BaseView
) : RespSubscriber<JsonObject>(view) {

    override fun showToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // A non-null resp that is not a JsonObject throws; a null resp skips payment
        // silently.
        resp?.let {
            // The anonymous TypeToken subclass carries the PayInfo type that Gson builds from the
            // JSON.
            val payInfo = Gson().fromJson<PayInfo>(it,
                    object : TypeToken<PayInfo?>() {}.type)
            PayUtil.weChatPay(payInfo)
        }
    }

}
