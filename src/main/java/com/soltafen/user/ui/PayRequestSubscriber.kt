/*
 * Takes the string response of a request and starts payment on OrderPayActivity with the
 * activity's payPwd. On error code 1 it resets the pay password; any other code shows the server
 * message in a short toast.
 */
package com.soltafen.user.ui

import android.widget.Toast
import com.soltafen.user.net.RespSubscriber
import cn.kt.baselib.view.BaseView

class PayRequestSubscriber(val showToast: Boolean, val view: BaseView, baseView: BaseView,
                           val activity: OrderPayActivity, orderPayActivity: OrderPayActivity): RespSubscriber<Any>(baseView) {
    override fun onSuccess(resp: Any?, msg: String?) {
        resp as String
        activity.startPay(resp, activity.payPwd)
    }

    override fun showToast() = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)

        if(code == 1){
            activity.resetPayPwd()
        } else {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

        }

    }

}
