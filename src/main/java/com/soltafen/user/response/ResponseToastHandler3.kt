/*
 * Sends a successful result to the stored callback and answers showToast with the flag fixed at
 * construction, so it cannot change later.
 */
package com.soltafen.user.response

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class ResponseToastHandler3 constructor(
    private val callback: (String?, Any?) -> Any?,
    private val enabled: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {

    override fun onSuccess(resp: Any?, msg: String?) {
        callback(msg, resp)
    }

    /**
     * Because enabled is a val, every call returns the same value for this instance.
     */
    override fun showToast(): Boolean {
        return this.enabled
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
