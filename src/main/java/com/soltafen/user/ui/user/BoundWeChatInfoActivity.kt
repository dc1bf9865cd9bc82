/*
 * Shows the WeChat avatar and nickname stored in MMKV, and lets the user unbind WeChat through a
 * confirm dialog opened from the title bar's right button. Confirming sends the unbind request,
 * and UnbindSubscriber handles the reply by finishing this screen.
 */
package com.soltafen.user.ui.user

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers

import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R

import kotlinx.android.synthetic.main.activity_bound_we_chat_info.*

import org.jetbrains.anko.support.v4.withArguments

class BoundWeChatInfoActivity : TitleActivity(){

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bound_we_chat_info)
        title = "微信绑定"

        tvRight.text = "解绑"
        tvRight.setOnClickListener {
            showCancelBoundDialog()
        }

        val head_url = MMKV.defaultMMKV().decodeString("userHead")
        val nick = MMKV.defaultMMKV().decodeString("userNick")

        headView.setImageURI(head_url)
        tv_name.text = nick

    }

    private fun showCancelBoundDialog() {
        val fragment = ConfirmDialogFragment()
        fragment.withArguments("msg" to "要解除微信的绑定么？解绑后不能再使用微信快捷登录！", "right" to "解除", "title" to "解除绑定")
        // Only index 1 starts the unbind; any other index does nothing here.
        fragment.setCallback { index, _ ->
            if(index==1){
                cancelBound()
            }
        }
        fragment.show(supportFragmentManager,"cd")
    }

    private fun cancelBound() {
        // Shown as non-cancelable so the user cannot dismiss it while the request is in flight.
        showDialog(canCancel = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val service = ApiEndpoints.apiService
        // The server is asked to clear the binding by sending blank openId and unionId values
        // together with the stored userId.
        val flowable = service.post("user/updateBindOpenId", HashMap<String,String?>().apply {
            put("openId","")
            put("unionId","")
            put("userId",userId)
        })
        // This activity serves as both views and as the screen the subscriber closes on success.
        flowable.applySchedulers().subscribe(UnbindSubscriber(true,this,this,this))
    }
}
