package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.soltafen.user.response.PayUtil
import com.soltafen.user.models.PayInfo
import com.soltafen.user.net.RespSubscriber

class PerfectInvoiceInfoActivity {
    class InvoiceInfoCallback(
        private val showLoading: Boolean,
        private val view: BaseView,
        baseView: BaseView
    ) : RespSubscriber<JsonObject>(baseView) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            // A null response is ignored and no payment starts. Otherwise the JSON is mapped to
            // PayInfo and passed to PayUtil.weChatPay.
            resp?.let {
                val payInfo =
                    Gson().fromJson<PayInfo>(it, object : TypeToken<PayInfo>() {}.type)
                PayUtil.weChatPay(payInfo)
            }
        }

        /**
         * The showLoading flag is what RespSubscriber gets for showToast.
         */
        override fun showToast(): Boolean {
            return showLoading
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
