/*
 * Handles a successful destination change for the order in OrderDetailActivity by showing a
 * confirmation toast and reloading the order; errors go to RespSubscriber's default handling.
 */
package com.soltafen.user.ui.order

import android.widget.Toast

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderDetailActivity

class DestinationUpdateSubscriber(
    private val showToast: Boolean,
    private val extraCallback: BaseView,
    callback: BaseView,
    private val activity: OrderDetailActivity,
) :
    RespSubscriber<Any>(callback) {
    override fun showToast() = showToast
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        Toast.makeText(activity, "目的地修改成功", Toast.LENGTH_SHORT).show()
        // Reload so the displayed order reflects the new destination.
        activity.loadOrder()
    }
}
