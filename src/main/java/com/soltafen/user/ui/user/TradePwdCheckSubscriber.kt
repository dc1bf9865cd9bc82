package com.soltafen.user.ui.user

import android.content.Intent
import cn.kt.baselib.base.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class TradePwdCheckSubscriber(private val showLoading: Boolean, private val baseView: BaseView, mainView: BaseView, private val activity: ValidTradePwdActivity, private val pwd: String) : RespSubscriber(mainView){
    override fun onSuccess(body: Any?, msg: String?) {
        val jsonObject = body as JsonObject?
        activity.startActivityForResult(Intent(activity, ResetTradePwdActivity::class.java), 1)
    }

    override fun showToast(): Boolean = showLoading

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
