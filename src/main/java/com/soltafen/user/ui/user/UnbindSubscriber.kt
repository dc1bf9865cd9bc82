/*
 * Handles the server's reply to the WeChat unbind request. On success it shows a toast, clears the
 * locally stored openId, returns RESULT_OK and closes the bound-info screen. Errors go to the base
 * handling.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.widget.Toast

import cn.kt.baselib.view.BaseView

import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.RespSubscriber

class UnbindSubscriber(private val showToastFlag: Boolean, private val view:BaseView, base: BaseView, private val wechat: BoundWeChatInfoActivity) : RespSubscriber<JsonObject>(base){
    override fun showToast(): Boolean = showToastFlag

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val toast = Toast.makeText(wechat, "解绑成功", Toast.LENGTH_SHORT)
        toast.show()
        // Removing the key keeps local state in step with the now-cleared server binding.
        MMKV.defaultMMKV().removeValueForKey("wx_openId")
        wechat.setResult(Activity.RESULT_OK)
        wechat.finish()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
