/*
 * Turns any successful response into a reload of OrderPayActivity's order detail, while errors go
 * to the base subscriber unchanged.
 */
package com.soltafen.user.ui

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class OrderRefreshSubscriber(
    private val showToast: Boolean,
    private val viewB: BaseView,
    view: BaseView,
    private val activity: OrderPayActivity
) : RespSubscriber<Any>(view) {

    override fun showToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        // A non-null resp that is not a JsonObject throws here, so the refresh below does not run.
        var userInfo = resp as JsonObject?
        activity.refreshOrderDetail()
    }

}
