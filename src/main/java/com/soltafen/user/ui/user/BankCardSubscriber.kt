/*
 * Handles the JSON response for the safe-center screen by copying "payPwd" onto the activity and,
 * when "cardNo" is present, caching the card number, bank name and owner name in default MMKV. It
 * then opens ValidTradePwdActivity (request code 3) if payPwd is non-empty, or
 * SetTradePwd2Activity (request code 5) otherwise.
 */
package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.RespSubscriber
import org.jetbrains.anko.startActivityForResult

class BankCardSubscriber(private val toast: Boolean, private val baseView: BaseView, view: BaseView, private val activity: SafeCenterActivity) : RespSubscriber<JsonObject>(view) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val jsonObject = resp as JsonObject?
        if (jsonObject != null) {
            activity.payPwd = jsonObject.optString("payPwd")
            // Without "cardNo" the MMKV entries are not touched, so any values cached earlier
            // stay.
            if (jsonObject.has("cardNo")) {
                val bankCard = jsonObject.optString("cardNo")
                val bankName = jsonObject.optString("bankName")
                val userName = jsonObject.optString("ownerName")
                MMKV.defaultMMKV().encode("bankCard", bankCard)
                MMKV.defaultMMKV().encode("bankName", bankName)
                MMKV.defaultMMKV().encode("bankCardUserName", userName)
            }
            if (activity.payPwd.length > 0) activity.startActivityForResult<ValidTradePwdActivity>(3)
            else activity.startActivityForResult<SetTradePwd2Activity>(5)
        }
    }

    /**
     * The constructor flag decides whether the base subscriber shows toasts.
     */
    override fun showToast(): Boolean {
        return toast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
