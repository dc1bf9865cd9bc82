/*
 * Narrows the callback to the data alone: the final two-argument onSuccess drops msg, and
 * showToast returns the flag given at construction.
 */
package com.soltafen.user.net

import cn.kt.baselib.view.BaseView

/**
 * RespSubscriber for callers that only want the data; toasting errors is fixed by the flag.
 */
abstract class ResponseSubscriber<T>(
    private val toast: Boolean,
    view: BaseView?,
    baseView: BaseView?
) : RespSubscriber<T>(baseView) {

    abstract fun onSuccess(data: T?)

    final override fun onSuccess(data: T?, msg: String?) {
        onSuccess(data)
    }

    override fun showToast(): Boolean = toast
}
