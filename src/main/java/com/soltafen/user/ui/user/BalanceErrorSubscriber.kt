package com.soltafen.user.ui.user

import cn.kt.baselib.ui.BaseView
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.net.RespSubscriber
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.withArguments

class BalanceErrorSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity, otherActivity: PerfectInvoiceInfoActivity, val orderNo: String) : RespSubscriber(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: Any?, msg: String?) {
        val res = resp as String?
        activity.hideLoading()
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        if (code == 2 || (code == 1 && msg.contains(""))) {
            ConfirmDialogFragment().apply {
                withArguments("msg" to "","left" to "","right" to "")
                setListener { id, view ->
                    when (id) {
                        0 -> this@BalanceErrorSubscriber.activity.showPayPwdDialogOf(orderNo)
                        else -> AnkoInternals.internalStartActivityForResult(this@BalanceErrorSubscriber.activity, ValidPhoneActivity::class.java, 3, arrayOf())
                    }
                }
            }.show(activity.supportFragmentManager,"")
        }
    }
}
