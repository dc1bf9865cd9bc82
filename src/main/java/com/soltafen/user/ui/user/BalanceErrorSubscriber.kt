/*
 * Handles the reply to a balance payment for PerfectInvoiceInfoActivity: success closes the
 * activity's dialog and reports payment success, while a wrong-password error opens a confirm
 * dialog that offers a retry or a password reset.
 */
package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.net.RespSubscriber
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.withArguments

class BalanceErrorSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity, otherActivity: PerfectInvoiceInfoActivity, val orderNo: String) : RespSubscriber<String>(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: String?, msg: String?) {
        val res = resp as String?
        activity.dismissDialog()
        activity.onPaySuccess()
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Code 2, or code 1 whose message contains the wrong-payment-password text, counts as a
        // bad trade password; any other error gets only the base handling.
        if (code == 2 || (code == 1 && msg.contains("支付密码错误"))) {
            ConfirmDialogFragment().apply {
                withArguments("msg" to "交易密码错误，请重试","left" to "重试","right" to "忘记密码")
                setCallback { id, view ->
                    when (id) {
                        // Button id 0 reopens the password dialog for the same order number; any
                        // other id starts ValidPhoneActivity for a result with request code 3 and
                        // type 3.
                        0 -> this@BalanceErrorSubscriber.activity.showPayPwdDialogOf(orderNo)
                        else -> AnkoInternals.internalStartActivityForResult(this@BalanceErrorSubscriber.activity, ValidPhoneActivity::class.java, 3, arrayOf("type" to 3))
                    }
                }
            }.show(activity.supportFragmentManager,"")
        }
    }
}
