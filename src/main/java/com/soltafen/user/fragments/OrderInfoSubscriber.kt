package com.soltafen.user.fragments

import cn.kt.baselib.view.BaseView
import com.soltafen.user.models.Order
import com.soltafen.user.net.RespSubscriber

/**
 * Current state of the order under way ("order/userOrder/getOrderInfo"), applied to the map.
 */
class OrderInfoSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        baseView: BaseView,
        private val fragment: MainFragment,
        type: Int
) : RespSubscriber<Order>(baseView) {
    override fun onSuccess(data: Order?, msg: String?) {
        if (data != null && fragment.view != null) fragment.refreshOrderStateUI(data)
    }

    override fun showToast() = showToast
}
