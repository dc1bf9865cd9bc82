/*
 * Reloads the order in OrderDetailActivity only when the returned status code is higher than the
 * one stored in the default MMKV under "order_status_default", then stores the new code, so a
 * repeated or lower status causes no reload.
 */
package com.soltafen.user.ui.order

import cn.kt.baselib.view.BaseView
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderDetailActivity

class OrderStatusSubscriber(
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
        val status = resp as Int?
        val current=MMKV.defaultMMKV().getInt("order_status_default",-1)
        status?.let {
            // With no stored value the default is -1, so any status of 0 or more triggers a
            // reload. For example, with 2 stored, a status of 3 reloads and stores 3, while a
            // later 3 or 2 does nothing.
            if (it>current) {
                activity.loadOrder()
                MMKV.defaultMMKV().putInt("order_status_default",it)
            }
        }
    }
}
