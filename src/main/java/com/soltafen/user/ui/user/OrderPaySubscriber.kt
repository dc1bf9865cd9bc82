/*
 * After an order is created, stores its orderId and either finishes at once or goes on to payment.
 * If money covers a positive fullMoney, no payment step follows; otherwise the returned orderNo is
 * stored and passed to payOrder.
 */
package com.soltafen.user.ui.user

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import cn.kt.baselib.utils.optString

class OrderPaySubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity) : RespSubscriber<JsonObject>(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val res = resp as JsonObject?
        Toast.makeText(activity,"申请成功",Toast.LENGTH_SHORT).show()
        val orderId = if (res != null) res.optString("orderId") else ""
        activity.orderId = orderId
        // For example, money 100 with fullMoney 80 finishes here, while fullMoney 0 always takes
        // the payOrder path.
        if (activity.money >= activity.fullMoney && activity.fullMoney > 0) {
            activity.dismissDialog()
            activity.onPaySuccess()
        }else {
            val orderNo = if (res != null) res.optString("orderNo") else ""
            activity.orderNo = orderNo
            activity.payOrder(orderNo)
        }
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
