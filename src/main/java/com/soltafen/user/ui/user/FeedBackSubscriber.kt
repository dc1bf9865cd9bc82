/*
 * Handles the feedback post's result: on success it shows a thank-you toast and finishes the
 * activity. Errors go to RespSubscriber, and whether it shows toasts comes from the constructor
 * flag.
 */
package com.soltafen.user.ui.user

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

class FeedBackSubscriber(private val showToastEnabled: Boolean = true, baseView: BaseView, view: BaseView, private val activity: FeedBackActivity): RespSubscriber<JsonObject>(view) {
    override fun showToast(): Boolean {
        return showToastEnabled
    }
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        Toast.makeText(activity, "感谢你的反馈，我们将及时处理！", Toast.LENGTH_SHORT).show()
        activity.finish()
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
