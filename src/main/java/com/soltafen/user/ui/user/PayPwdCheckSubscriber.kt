package com.soltafen.user.ui.user

import cn.kt.baselib.ui.BaseView
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import org.jetbrains.anko.internals.AnkoInternals

class PayPwdCheckSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity, val orderNo: String) : RespSubscriber(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: Any?, msg: String?) {
        val res = resp as JsonObject?
        if (res != null) {
            activity.payStatus = JsonUtils.getString(res,"")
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
