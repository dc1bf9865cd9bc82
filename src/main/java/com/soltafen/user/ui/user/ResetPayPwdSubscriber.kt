/*
 * Handles the reply to the reset-password request sent by ResetTradePwdActivity. On success it
 * shows a toast, sets RESULT_OK and finishes that activity, so whoever opened it learns the change
 * went through. Errors are left to RespSubscriber's handling.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class ResetPayPwdSubscriber(
    private val toastEnabled: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: ResetTradePwdActivity
) : RespSubscriber<JsonObject>(baseView) {
    /**
     * showToast returns toastEnabled, and the activity passes true for it.
     */
    override fun showToast(): Boolean = toastEnabled

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        Toast.makeText(activity, "交易密码修改成功", Toast.LENGTH_SHORT).show()
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
