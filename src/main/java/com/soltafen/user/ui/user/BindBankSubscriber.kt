/*
 * Receives the bindBank reply started by SetTradePwd2Activity; on success it returns RESULT_OK to
 * that screen's caller and closes it, and toasts follow the constructor flag.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class BindBankSubscriber(
    private val toast: Boolean, private val viewB: BaseView, viewA: BaseView,
    private val activity: SetTradePwd2Activity
) : RespSubscriber<JsonObject>(viewA) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // Set before finish so the result reaches the caller.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast(): Boolean {
        return toast
    }
}
