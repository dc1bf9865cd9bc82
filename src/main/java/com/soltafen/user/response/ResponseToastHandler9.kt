/*
 * Forwards each success to a callback in message, payload order, answers showToast with a stored
 * flag, and routes errors to the inherited handling.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler9 constructor(
    private val callback: (String?, Any?) -> Any?,
    private val enabled: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {

    override fun onSuccess(resp: Any?, msg: String?) {
        callback(msg, resp)
    }

    /**
     * With false passed at construction, this always answers false for this subscriber.
     */
    override fun showToast(): Boolean {
        return this.enabled
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
