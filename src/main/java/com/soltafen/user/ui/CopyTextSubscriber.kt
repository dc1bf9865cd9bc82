/*
 * Hands the string response of a request to PayUtil.aliPay with the owning OrderPayActivity, and
 * leaves errors to the base subscriber.
 */
package com.soltafen.user.ui

import com.soltafen.user.response.PayUtil
import com.soltafen.user.net.RespSubscriber
import cn.kt.baselib.view.BaseView

class CopyTextSubscriber(val showToast: Boolean, val view: BaseView, baseView: BaseView,
                         val activity: OrderPayActivity): RespSubscriber<Any>(baseView) {
    override fun onSuccess(resp: Any?, msg: String?) {
        resp as String?

        PayUtil.aliPay(activity, "$resp")

    }

    /**
     * Passes the constructor flag straight back to the base subscriber.
     */
    override fun showToast() = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
