/*
 * Handles the reply after a payment is started from OrderPayActivity. On success it only asks the
 * activity to refresh its order detail. On error it first runs the base handling, then either
 * opens WalletPayActivity with the amount, order number and description kept from construction, or
 * shows the error message as a toast.
 */
package com.soltafen.user.ui.order

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderPayActivity
import com.soltafen.user.ui.user.wallet.WalletPayActivity
import org.jetbrains.anko.startActivity

/**
 * 调起支付后处理
 */
class PayResultSubscriber(
    private val enableToast: Boolean,
    helper: BaseView,
    private val activity: OrderPayActivity,
    private val money: Double,
    private val orderNo: String,
    private val bodyDesc: String
) : RespSubscriber<JsonObject>(helper) {

    override fun showToast() = enableToast

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        activity.refreshOrderDetail()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // -1: not enough balance, continue in the wallet payment screen
        if (code == -1) {
            activity.startActivity<WalletPayActivity>(
                "money" to money,
                "order_no" to orderNo,
                "body_desc" to bodyDesc
            )
        } else {
            // Any code other than -1 shows msg here, regardless of enableToast.
            val toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

}
