/*
 * Bridges RespSubscriber success events to a callback taking message and payload, with a
 * constructor flag answering showToast and errors left unchanged.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler4 constructor(
    private val callback: (String?, Any?) -> Any?,
    private val enabled: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {

    override fun onSuccess(resp: Any?, msg: String?) {
        callback(msg, resp)
    }

    override fun showToast(): Boolean {
        return this.enabled
    }

    /**
     * Adds nothing beyond the base handling, so a failure never reaches the callback.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
