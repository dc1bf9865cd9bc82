/*
 * Writes into AccountActivity's corpSerno and smsSendNo fields and drives its tv_send button and
 * countDownTimer. That activity must therefore expose all four for this handler to work.
 */
package com.soltafen.user.ui.user.wallet

import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.utils.optJsonObject
import cn.kt.baselib.utils.optString
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R

/** user/sendSmsCodeFromIcbc → keeps the bank's serial numbers for the account opening and starts the resend countdown. */
class SendSmsSubscriber(
    private val toastEnabled: Boolean, baseView: BaseView, view: BaseView,
    activityView: BaseView, private val activity: AccountActivity
) : RespSubscriber<JsonObject>(view) {
    override fun showToast() = toastEnabled

    override fun onSuccess(data: JsonObject?, msg: String?) {
        Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show()
        activity.corpSerno = data.optString("corpSerNo")
        // smsSendNo sits one level down, inside the "response" object of the reply, while
        // corpSerNo is read from the top level.
        activity.smsSendNo = data.optJsonObject("response").optString("smsSendNo")
        activity.findViewById<TextView>(R.id.tv_send).isEnabled = false
        activity.countDownTimer.start()
    }
}
