/*
 * Finishes sign-up. The phone, area code and verification code come from the launching intent and
 * the user adds a nickname. A successful "user/auth" call saves the login and returns RESULT_OK.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.models.User
import com.soltafen.user.models.WeChatInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.saveLoginInfo
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_perfect_login_info.*
import org.jetbrains.anko.toast

/**
 * Last step of signing up (phone + checked SMS code, and the WeChat ids when binding after a WeChat
 * login): the nickname, then "user/auth" creates the account and signs in.
 */
class PerfectLoginInfoActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfect_login_info)
        setTitle("完善资料")
        // A WeChat nickname, when passed, only pre-fills the field, and the user can still change
        // it.
        intent.getParcelableExtra<WeChatInfo>("wxData")?.nick?.let { et_nick.setText(it) }
        tv_next.setOnClickListener { register() }
    }

    private fun register() {
        val data = mutableMapOf(
            "phone" to intent.getStringExtra("phone"),
            "areaNo" to intent.getStringExtra("areaNo"),
            "code" to intent.getStringExtra("code"),
            "nickName" to et_nick.text.toString().trim()
        )
        // openId decides the WeChat case; without it neither openId nor unionId is sent.
        intent.getStringExtra("openId")?.let {
            data["openId"] = it
            data["unionId"] = intent.getStringExtra("unionId")
        }
        showDialog()
        ApiEndpoints.apiService.post("user/auth", data)
            .applySchedulers()
            .subscribe(object : RespSubscriber<User>(this) {
                override fun onSuccess(data: User?, msg: String?) {
                    // The login is saved only when the response carries a user, but the screen
                    // closes with RESULT_OK either way.
                    data?.saveLoginInfo()
                    toast("登录成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
    }
}
