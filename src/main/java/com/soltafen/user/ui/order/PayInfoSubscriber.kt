/*
 * Turns a successful JSON response into a PayInfo with Gson and stores it through
 * PayInfoManager.savePayInfo. A null response stores nothing.
 */
package com.soltafen.user.ui.order

import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.soltafen.user.manager.PayInfoManager
import com.soltafen.user.models.PayInfo
import com.soltafen.user.net.RespSubscriber

class PayInfoSubscriber(
    private val toastEnabled: Boolean,
    private val callback: BaseView,
    listener: BaseView
) : RespSubscriber<JsonObject>(listener) {

    override fun showToast(): Boolean {
        return toastEnabled
    }

    /**
     * An anonymous subclass keeps the PayInfo type at runtime for Gson's fromJson.
     */
    class PayInfoTypeToken : TypeToken<PayInfo>()

    override fun onSuccess(resp: JsonObject?, msg: String?) {

        if (resp != null) {
            // A new Gson instance is built on each success.
            val payInfo = Gson().fromJson<PayInfo>(resp, PayInfoTypeToken().type)
            PayInfoManager.savePayInfo(payInfo)
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)

    }
}
