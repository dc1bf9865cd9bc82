/*
 * Passes success output to a callback and reports a constructor-fixed flag from showToast.
 * Failures go through the inherited error path without reaching the callback.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler7 constructor(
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
     * Only delegates, so an error code and message never reach the success callback.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
