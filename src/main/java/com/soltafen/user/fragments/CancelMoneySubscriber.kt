/*
 * Handles the cancellation-fee response by asking the user to confirm, then opening the
 * cancel-reason screen for the home fragment's order.
 */
package com.soltafen.user.fragments

import android.content.Intent
import androidx.core.os.bundleOf
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.view.BaseView
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.CancelOrder2Activity
import com.soltafen.user.ui.OrderDetailActivity

/**
 * Fee for cancelling now ("order/userOrder/imputedCancelMoney"); once confirmed the reason form
 * opens, and its OK result (REQUEST_CANCEL) resets the home map.
 */
class CancelMoneySubscriber(
        private val showToast: Boolean,
        view: BaseView,
        baseView: BaseView,
        private val fragment: MainFragment
) : RespSubscriber<Double>(baseView) {
    override fun onSuccess(data: Double?, msg: String?) {
        val fee = data ?: 0.0
        // A null fee counts as no fee. Example: 5.0 gives the message quoting the formatted fee. A
        // fee of 0.0 with callState 0 or 1 gives the driver-matching message, and any other case
        // gives the plain confirmation.
        val text = when {
            fee > 0 -> "当前取消订单需要收取￥${fee.formatMoney()}作为服务费，您确定要取消该订单吗？"
            fragment.callState <= 1 -> "平台正在为您匹配优质司机，您确认要取消吗?"
            else -> "您确定要取消该订单吗？"
        }
        val dialog = ConfirmDialogFragment()
        dialog.arguments = bundleOf("msg" to text)
        dialog.setCallback { which, _ ->
            if (which == 1) {
                // Started from the fragment, so the REQUEST_CANCEL result returns to the
                // fragment's onActivityResult. The left button only closes the dialog.
                fragment.startActivityForResult(Intent(fragment.requireActivity(), CancelOrder2Activity::class.java)
                        .putExtra("id", fragment.orderId), OrderDetailActivity.REQUEST_CANCEL)
            }
        }
        dialog.show(fragment.childFragmentManager, "cancel")
    }

    override fun showToast() = showToast
}
