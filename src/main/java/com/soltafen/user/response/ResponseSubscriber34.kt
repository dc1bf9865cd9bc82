/*
 * Adapts RespSubscriber<Any> to a lambda. Success forwards the message and response to callback,
 * and showToast returns the flag passed in at construction.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseSubscriber34 constructor(
    private val callback: (msg: String?, resp: Any?) -> Unit,
    private val toastEnabled: Boolean,
    private val view: BaseView?,
    base: BaseView
) : RespSubscriber<Any>(
    base
) {
    override fun showToast() = toastEnabled

    override fun onSuccess(resp: Any?, msg: String?) {
        // The callback gets (msg, resp), the reverse of onSuccess's order.
        callback(msg, resp)
    }

    /**
     * Errors go only to the base handling; callback is never called on failure.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
