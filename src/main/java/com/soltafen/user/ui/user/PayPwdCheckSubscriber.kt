/*
 * Checks whether the user has a payment password before an order is paid. The server's payPwd
 * value is kept in the activity's payStatus. A non-empty value opens the password dialog for
 * orderNo, while an empty one starts SetTradePwd2Activity with request code 5. A null body does
 * nothing.
 */
package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import org.jetbrains.anko.internals.AnkoInternals
import cn.kt.baselib.utils.optString

class PayPwdCheckSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity, val orderNo: String) : RespSubscriber<JsonObject>(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val res = resp as JsonObject?
        if (res != null) {
            activity.payStatus = res.optString("payPwd")
            if (activity.payStatus.isNotEmpty()) {
                activity.showPayPwdDialogOf(orderNo)
            }else {
                AnkoInternals.internalStartActivityForResult(activity, SetTradePwd2Activity::class.java, 5, arrayOf())
            }
        }
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
