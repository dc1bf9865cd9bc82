/*
 * Reports the end of a payment to OrderPayActivity. On success, the activity's dialog is shown
 * first and onPaySuccess runs after it. On error, the base handling runs before the message is
 * toasted.
 */
package com.soltafen.user.ui

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

class PayFinishSubscriber(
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
        // The message is toasted on every error, regardless of the showToast flag.
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        activity.showDialog()
        activity.onPaySuccess()
    }


}
