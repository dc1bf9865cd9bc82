/*
 * Handles the result of a cancellation-fee query for the order shown in OrderDetailActivity. A
 * non-null Double result opens a ConfirmDialogFragment whose message depends on the fee and on the
 * order state. Confirming the dialog starts CancelOrder2Activity for a result under
 * REQUEST_CANCEL, passing the order id.
 */
package com.soltafen.user.ui.order

import cn.kt.baselib.utils.SpannableBuilder
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.view.BaseView
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderDetailActivity
import com.velrero.user.R
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class CancelInfoSubscriber(
    private val showToast: Boolean,
    private val extraCallback: BaseView,
    callback: BaseView,
    private val activity: OrderDetailActivity,
) : RespSubscriber<Any>(callback) {
    /**
     * A null response opens no dialog.
     */
    override fun onSuccess(resp: Any?, msg: String?) {
        (resp as Double?)?.let { cost ->
            val fragment = ConfirmDialogFragment()
            // With no fee, a message is set only for order state 2; every other state gets an
            // empty message.
            fragment.withArguments(
                if (cost > 0) {
                    // The coloured range runs from 10 to 11 plus the price length, so it covers
                    // the ￥ sign and the whole price; if the formatted price is "12.50", the range
                    // is 10 to 16.
                    val price = cost.formatMoney()
                    // highlight the fee, which starts after the 10-character prefix
                    val text = SpannableBuilder("当前取消订单需要收取￥${price}作为服务费，您确定要取消该订单吗？")
                        .color(activity, 10, 11 + price.length, R.color.deep_red)
                        .build()
                    "msg" to text
                } else {
                    "msg" to
                            if (activity.order.state == 2) {
                                "平台正在为您匹配优质司机，您确认要取消吗?"
                            } else {
                                ""
                            }
                },
                "left" to "",
                "right" to ""
            )
            // Only which == 1 starts the cancel flow; any other value does nothing here.
            fragment.setCallback { which, _ ->
                if (which == 1) {
                    activity.startActivityForResult<CancelOrder2Activity>(OrderDetailActivity.REQUEST_CANCEL, "id" to activity.order.orderId)
                }
            }
            fragment.show(activity.supportFragmentManager, "")
        }
    }

    override fun showToast(): Boolean = showToast
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
