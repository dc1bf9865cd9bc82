/*
 * Wraps RespSubscriber so each success reaches a caller lambda; showToast simply returns the
 * boolean passed at construction.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ToastRespSubscriber<T>(val successCallback: (msg: String?, resp: T?) -> Unit, val showToast: Boolean, baseView: BaseView) : RespSubscriber<T>(baseView) {
    override fun onSuccess(resp: T?, msg: String?) {
        // Swaps the arguments into the (msg, resp) order the lambda declares.
        successCallback(msg, resp)
    }

    override fun showToast(): Boolean { return showToast }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
