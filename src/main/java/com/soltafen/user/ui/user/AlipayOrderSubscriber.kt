/*
 * Receives the server's order response and, when the body is non-null, hands its orderInfo string
 * with the invoice activity to PayUtil.aliPay to start the Alipay payment; errors get only the
 * base subscriber's handling.
 */
package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil
import cn.kt.baselib.utils.optString

class AlipayOrderSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity) : RespSubscriber<JsonObject>(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val res = resp as JsonObject?
        if (res != null) {
            PayUtil.aliPay(activity, res.optString("orderInfo"))
        }
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
