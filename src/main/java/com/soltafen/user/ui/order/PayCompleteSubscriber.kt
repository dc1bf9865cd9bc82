/*
 * Handles the reply to a payment-completion request made from an OrderPayActivity. On success it
 * closes the activity's dialog and then hands over to onPaySuccess. On error it runs the base
 * RespSubscriber handling and then shows the message.
 */
package com.soltafen.user.ui.order

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.OrderPayActivity

class PayCompleteSubscriber(
    private val enableToast: Boolean,
    helper: BaseView,
    private val activity: OrderPayActivity
) : RespSubscriber<Any?>(helper) {

    /**
     * Returns the constructor flag unchanged for the base class's showToast check.
     */
    override fun showToast() = enableToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // This toast is shown for every error, whatever enableToast says.
        val toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        // The dialog is closed before onPaySuccess runs, so completion handling starts with it
        // gone.
        activity.dismissDialog()
        activity.onPaySuccess()
    }
}
