/*
 * When its request succeeds, it asks OrderPayActivity to reload the order detail. When it fails,
 * the base error handling runs first and then a short toast is shown.
 */
package com.soltafen.user.ui

import android.widget.Toast
import com.soltafen.user.net.RespSubscriber
import cn.kt.baselib.view.BaseView

class OrderPayRefreshSubscriber(val showToast: Boolean, val view: BaseView, baseView: BaseView,
                                val activity: OrderPayActivity, orderPayActivity: OrderPayActivity): RespSubscriber<Any>(baseView) {
    override fun showToast() = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        Toast.makeText(activity, "", Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        activity.refreshOrderDetail()
    }

}
