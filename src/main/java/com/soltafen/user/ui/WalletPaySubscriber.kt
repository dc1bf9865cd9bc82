/*
 * Handles a payment request's result for OrderPayActivity. Success reloads the order detail. An
 * error either opens WalletPayActivity with this payment's details or toasts the message.
 */
package com.soltafen.user.ui

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.user.wallet.WalletPayActivity
import org.jetbrains.anko.startActivity

class WalletPaySubscriber(
    private val showToast: Boolean,
    private val viewB: BaseView,
    view: BaseView,
    private val activity: OrderPayActivity,
    private val amount: Double,
    private val orderNo: String,
    private val bodyDesc: String
) : RespSubscriber<Any>(view) {
    override fun showToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        // The base error handling always runs before either branch below.
        super.onError(code, msg)
        when (code) {
            // code -1 falls back to paying through WalletPayActivity
            -1 -> {
                // Anko passes these pairs as intent extras under the keys money, order_no and
                // body_desc, so WalletPayActivity has to read those exact keys.
                val pairs = arrayOf("money" to amount, "order_no" to orderNo, "body_desc" to bodyDesc)
                activity.startActivity<WalletPayActivity>(*pairs)
            }
            else -> {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        activity.refreshOrderDetail()
    }

}
