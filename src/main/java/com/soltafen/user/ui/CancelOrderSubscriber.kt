/*
 * Turns the cancellation-fee response into a confirmation dialog whose message depends on the fee
 * and, when there is no fee, on the order's state. The dialog's callback is a
 * CancelConfirmListener that gets the fee and this subscriber.
 */
package com.soltafen.user.ui

import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.SpannableBuilder
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import org.jetbrains.anko.support.v4.withArguments
import cn.kt.baselib.utils.formatNumber

class CancelOrderSubscriber(private val cancelable: Boolean, private val view : BaseView, baseView: BaseView, val activity: OrderDetailActivity,private val text: String) : RespSubscriber<Double>(baseView) {


    override fun onSuccess(resp: Double?, msg: String?) {
        // A null fee returns before any dialog is shown; a non-Double response throws
        // ClassCastException.
        val cost = resp ?: return
            val fragment = ConfirmDialogFragment()
        // Only a positive fee shows the amount; a fee of zero or below gets plain text.
        if (cost > 0) {
            // 当前取消费用
            val price = cost.formatNumber()
            // The prefix before ￥ is 10 characters, so the span starts at the ￥ and runs past the
            // price; for price "5.00" it ends at 15.
            val spanned = SpannableBuilder("当前取消订单需要收取￥$price" + "作为服务费，您确定要取消该订单吗？")
                    .color(activity, 10, 11 + price.length, R.color.deep_red)
                    .build()
            fragment.withArguments("msg" to spanned, "left" to "不取消了", "right" to "确定取消")
        } else {
            val status = activity.order.state
            // Only state 2 gets the driver-matching message; a null state or any other value gets
            // the generic question.
            val cancelPlainText = if (status != null && status == 2) {
                "平台正在为您匹配优质司机，您确认要取消吗?"
            } else
                "您确定要取消订单吗？"
            fragment.withArguments("msg" to cancelPlainText, "left" to "不取消了", "right" to "确定取消")
        }
        fragment.setCallback(CancelConfirmListener(cost,this));
        fragment.show(activity.supportFragmentManager, "cd")
    }

    override fun isCancelable(): Boolean {
        return cancelable
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }



}
