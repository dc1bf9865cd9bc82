/*
 * Success handler for RechargeActivity's top-up request. The toast uses the activity as its
 * context, and setResult must come before finish so the caller receives RESULT_OK.
 */
package com.soltafen.user.ui.user.wallet

import android.app.Activity
import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

/** wallet/userWalletcharge → topped up: tell the user and go back to the wallet. */
class RechargePaySubscriber(
    private val toastEnabled: Boolean, baseView: BaseView, view: BaseView,
    activityView: BaseView, private val activity: RechargeActivity
) : RespSubscriber<JsonObject>(view) {
    /**
     * toastEnabled decides, through showToast, whether the base class toasts messages.
     */
    override fun showToast() = toastEnabled

    override fun onSuccess(data: JsonObject?, msg: String?) {
        Toast.makeText(activity, "充值成功", Toast.LENGTH_SHORT).show()
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
