/*
 * Receives a loaded order, stores it on OrderDetailActivity and asks the activity to show it; a
 * null response leaves the current order and the display unchanged.
 */
package com.soltafen.user.ui.order

import cn.kt.baselib.view.BaseView
import com.soltafen.user.models.Order
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderDetailActivity

class OrderSubscriber(
    private val showToast: Boolean,
    private val extraCallback: BaseView,
    callback: BaseView,
    private val activity: OrderDetailActivity,
) :
    RespSubscriber<Any>(callback) {
    override fun showToast() = showToast
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        // resp.let runs even when resp is null; the null check below is what skips that case.
        resp.let {
            val data = it as Order?
            if (data != null) {
                activity.order = data
                activity.showOrder()
            }
        }
    }
}
