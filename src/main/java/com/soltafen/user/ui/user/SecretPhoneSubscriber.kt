/*
 * Handles the safeZone/openSecretPhone reply: the returned integer is saved as openSecretPhone in
 * MMKV and the activity's button relabelled, 0 giving 开启保护 and any other value 关闭保护; a null reply
 * changes nothing.
 */
package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.RespSubscriber
import kotlinx.android.synthetic.main.activity_safe_phone_number.*

class SecretPhoneSubscriber(
    private val toast: Boolean, private val viewB: BaseView, viewA: BaseView,
    private val activity: SafePhoneNumberActivity
) : RespSubscriber<JsonPrimitive>(viewA) {

    override fun onSuccess(resp: JsonPrimitive?, msg: String?) {
        resp?.asInt?.apply {
            // Saved first so the next onCreate of SafePhoneNumberActivity shows the same state.
            MMKV.defaultMMKV().encode("openSecretPhone", this)
            if (this == 0) {
                activity.tv_action.text = "开启保护"
            } else {
                activity.tv_action.text = "关闭保护"
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast(): Boolean {
        return toast
    }
}
