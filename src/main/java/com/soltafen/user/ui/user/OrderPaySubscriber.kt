package com.soltafen.user.ui.user

import android.widget.Toast
import cn.kt.baselib.ui.BaseView
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class OrderPaySubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity) : RespSubscriber(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: Any?, msg: String?) {
        val res = resp as JsonObject?
        Toast.makeText(activity,"",Toast.LENGTH_SHORT).show()
        val orderId = if (res != null) JsonUtils.getString(res,"orderId") else ""
        activity.orderId = orderId
        if (activity.money2 >= activity.postFeeValue && activity.postFeeValue > 0) {
            activity.hideLoading()
        }else {
            val orderNo = if (res != null) JsonUtils.getString(res,"orderNo") else ""
            //获取支付信息，设置支付密码，微信支付，支付宝支付
            when (activity.payType) {
                1 -> activity.payWithWechatOf(orderNo)
                2 -> activity.payWithAlipayOf(orderNo)
                else -> if (activity.payStatus.isNotEmpty()) {
                    activity.showPayPwdDialogOf(orderNo)
                }else {
                    activity.checkPayPwdOf(orderNo)
                }
            }
        }
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
