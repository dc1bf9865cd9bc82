/*
 * Routes a successful response to a callback whose return value is dropped, and reports the
 * constructor's enabled flag when the base class asks showToast.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler10 constructor(
    private val callback: (String?, Any?) -> Any?,
    private val enabled: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {

    /**
     * Arguments are swapped relative to this signature: msg is passed first, then resp.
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
