package com.soltafen.user.ui.user

import cn.kt.baselib.ui.BaseView
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.PayUtil

class AlipayOrderSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity) : RespSubscriber(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: Any?, msg: String?) {
        val res = resp as JsonObject?
        if (res != null) {
            PayUtil.aliPay(activity, JsonUtils.getString(res,"orderInfo"))
        }
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
