/*
 * Hands a successful response to the stored callback, ignores its result, and lets a fixed flag
 * decide the showToast answer for this subscriber.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler6 constructor(
    private val callback: (String?, Any?) -> Any?,
    private val enabled: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {

    override fun onSuccess(resp: Any?, msg: String?) {
        callback(msg, resp)
    }

    /**
     * Returns the constructor's enabled flag unchanged, so the caller controls this answer per
     * request.
     */
    override fun showToast(): Boolean {
        return this.enabled
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
