/*
 * Sends the fetched order either to the order screen or to the home map, depending on type.
 */
package com.soltafen.user.fragments

import android.content.Intent
import cn.kt.baselib.view.BaseView
import com.soltafen.user.models.Order
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderDetailActivity
import org.jetbrains.anko.intentFor

/**
 * Current state of the order under way ("order/userOrder/getOrderInfo"), applied to the map; type 1
 * (driver accepted, trip finished) hands it to the order screen instead: driver, ETA and share, then
 * paying and rating.
 */
class OrderInfoSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        baseView: BaseView,
        private val fragment: MainFragment,
        private val type: Int
) : RespSubscriber<Order>(baseView) {
    override fun onSuccess(data: Order?, msg: String?) {
        // A null order or a fragment without a view ends here with no change.
        if (data == null || fragment.view == null) return
        // FLAG_ACTIVITY_SINGLE_TOP reuses an OrderDetailActivity already on top. That activity
        // then receives the intent through onNewIntent, and no new instance starts.
        if (type == 1) fragment.startActivity(fragment.requireActivity().intentFor<OrderDetailActivity>("data" to data).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        else fragment.refreshOrderStateUI(data)
    }

    override fun showToast() = showToast
}
