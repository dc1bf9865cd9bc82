/*
 * Handles a payment-status reply for OrderPayActivity: success refreshes the order detail and
 * ignores the reply body, while errors get only the base RespSubscriber handling, with no extra
 * toast.
 */
package com.soltafen.user.ui.order

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderPayActivity

class PayStatusSubscriber(
    private val enableToast: Boolean,
    helper: BaseView,
    private val activity: OrderPayActivity
) : RespSubscriber<JsonObject>(helper) {

    override fun showToast() = enableToast

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        activity.refreshOrderDetail()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
