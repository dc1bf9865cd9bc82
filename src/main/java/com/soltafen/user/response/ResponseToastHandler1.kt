/*
 * Subscribes to a response and forwards a success to a caller's callback, while the enabled flag
 * answers showToast and errors fall through to the base handling.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler1 constructor(
    private val callback: (String?, Any?) -> Unit,
    private val enabled: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {

    /**
     * The callback receives msg first and resp second, the reverse of this method's parameter
     * order.
     */
    override fun onSuccess(resp: Any?, msg: String?) {
        callback(msg, resp)
    }

    override fun showToast(): Boolean {
        return this.enabled
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
