/*
 * Handles the server reply to the old phone and ID card check. On success, the returned JSON
 * string is passed as userId to SetNewPhoneActivity with request code 1, so ValidOldPhoneActivity
 * can close once the new phone is set.
 */
package com.soltafen.user.ui.user

import android.content.Intent
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonPrimitive
import com.soltafen.user.net.RespSubscriber

class OldPhoneCheckSubscriber(private val toastEnabled: Boolean, private val baseView: BaseView, mainView: BaseView, private val activity: ValidOldPhoneActivity, private val phone: String) : RespSubscriber<JsonPrimitive>(mainView){
    override fun onSuccess(body: JsonPrimitive?, msg: String?) {
        // A null body starts nothing, so the user stays on the check screen.
        body?.let {
            val user = it.asString
            activity.startActivityForResult(Intent(activity, SetNewPhoneActivity::class.java).putExtra("userId", user), 1)
        }
    }

    override fun showToast(): Boolean = toastEnabled

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
