/*
 * Sends successes to one lambda and errors to another, with toasting set by the constructor flag.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ErrorForwardRespSubscriber<T>(val successCallback: (msg: String?, resp: T?) -> Unit, val showToast: Boolean, val errorCallback: (code: Int, msg: String) -> Unit, baseView: BaseView) : RespSubscriber<T>(baseView) {
    override fun onSuccess(resp: T?, msg: String?) {
        successCallback(msg, resp)
    }

    override fun showToast(): Boolean { return showToast }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // This runs after super.onError, so the base handling finishes before the caller sees the
        // code and msg.
        errorCallback(code, msg)
    }
}
