/*
 * Handles the reply to the trade password check. Any success opens ResetTradePwdActivity with
 * request code 1, passing type 1 and the entered plain password as oldPwd.
 */
package com.soltafen.user.ui.user

import android.content.Intent
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class TradePwdCheckSubscriber(private val toastEnabled: Boolean, private val baseView: BaseView, mainView: BaseView, private val activity: ValidTradePwdActivity, private val pwd: String) : RespSubscriber<JsonObject>(mainView){
    /**
     * The body content is not read; reaching onSuccess is enough to open the reset screen.
     */
    override fun onSuccess(body: JsonObject?, msg: String?) {
        val jsonObject = body as JsonObject?
        activity.startActivityForResult(Intent(activity, ResetTradePwdActivity::class.java).putExtra("type", 1).putExtra("oldPwd", pwd), 1)
    }

    override fun showToast(): Boolean = toastEnabled

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
