/*
 * Forwards the success message and payload to a callback, and answers showToast with the
 * constructor's enabled flag. Errors are handled only by the base class.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler5 constructor(
    private val callback: (String?, Any?) -> Any?,
    private val enabled: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {

    /**
     * Either argument may be null, and both are passed on unchecked in msg, resp order.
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
