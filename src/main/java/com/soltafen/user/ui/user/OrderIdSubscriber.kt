package com.soltafen.user.ui.user

import android.widget.Toast
import cn.kt.baselib.ui.BaseView
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class OrderIdSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity) : RespSubscriber(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: Any?, msg: String?) {
        val res = resp as JsonObject?
        Toast.makeText(activity,"",Toast.LENGTH_SHORT).show()
        val orderId = if (res != null) JsonUtils.getString(res,"orderId") else ""
        activity.orderId = orderId
        activity.hideLoading()
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
