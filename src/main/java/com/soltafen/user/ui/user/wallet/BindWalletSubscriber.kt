/*
 * Ties a RespSubscriber to the AccountActivity passed in. Loading and error handling go through
 * the view given as view, and success acts directly on the activity.
 */
package com.soltafen.user.ui.user.wallet

import android.app.Activity
import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

/** user/bindWalletLocal → the account is open: back to the caller with RESULT_OK. */
class BindWalletSubscriber(
    private val toastEnabled: Boolean, baseView: BaseView, view: BaseView,
    activityView: BaseView, private val activity: AccountActivity
) : RespSubscriber<JsonObject>(view) {
    /**
     * Hands the toastEnabled flag from construction to the base class's showToast switch.
     */
    override fun showToast() = toastEnabled

    override fun onSuccess(data: JsonObject?, msg: String?) {
        Toast.makeText(activity, "开户成功", Toast.LENGTH_SHORT).show()
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
