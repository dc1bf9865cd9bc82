package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import org.jetbrains.anko.startActivityForResult

class SendSmsSubscriber(private val toastEnabled: Boolean, private val view: BaseView,
                        base: BaseView, private val activity: BindPhoneActivity,
                        private val phone: String) : RespSubscriber(base) {

    override fun onSuccess(resp: Any?, msg: String?) {
        resp as JsonObject?
        activity.startActivityForResult<ValidCodeActivity>(1)
    }

    override fun showToast() = toastEnabled

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
