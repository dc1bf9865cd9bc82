/*
 * Turns the in-service order list into state on MainFragment: onSuccess stores the first order as
 * unfinishedOrder, then, if the fragment can show it, puts up a ServiceOrderDialog keyed by that
 * order's number, whose callback opens OrderDetailActivity with the order picked there. An empty
 * or null list returns before anything changes.
 */
package com.soltafen.user.fragments

import cn.kt.baselib.view.BaseView
import com.soltafen.user.dialog.ServiceOrderDialog
import com.soltafen.user.models.UnfinishedOrder
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderDetailActivity
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.withArguments

/**
 * Orders still in service ("home/getServiceOrderList"): the first one is kept, and the order sheet
 * opens with it checked so the trip can be resumed.
 */
class ServiceOrderSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        baseView: BaseView,
        private val fragment: MainFragment
) : RespSubscriber<ArrayList<UnfinishedOrder>>(baseView) {
    override fun onSuccess(data: ArrayList<UnfinishedOrder>?, msg: String?) {
        val order = data?.firstOrNull() ?: return
        fragment.unfinishedOrder = order
        val fm = fragment.childFragmentManager
        // The order is stored before this check, so it is kept even when no dialog appears; the
        // "sod" tag lookup stops a repeated answer from stacking a second dialog, since showNow
        // adds it at once.
        if (!fragment.isResumed || fragment.isBackMode || fm.findFragmentByTag("sod") != null) return
        val dialog = ServiceOrderDialog()
        dialog.withArguments("orderId" to order.orderNo)
        dialog.setCallback { _, picked ->
            if (picked != null) fragment.startActivity<OrderDetailActivity>("data" to picked)
        }
        dialog.showNow(fm, "sod")
    }

    override fun showToast() = showToast
}
