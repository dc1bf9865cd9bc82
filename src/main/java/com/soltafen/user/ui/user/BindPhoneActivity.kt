/*
 * Collects the phone number to bind, checks it against the chosen area code, and asks the server
 * to send an SMS code before handing off to the code-entry screen. The openId, unionId and WeChat
 * info in the launching intent are read lazily, and SendSmsSubscriber forwards them. Request code
 * 0 brings back an area code from SelectCountryCodeActivity. Request code 1 means
 * ValidCodeActivity succeeded, so this screen finishes with RESULT_OK for its own caller.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.isPhone
import com.jakewharton.rxbinding2.widget.RxTextView
import com.soltafen.user.models.WeChatInfo
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_bind_phone.*
import org.jetbrains.anko.startActivityForResult

/**
 * 输入手机号后进入输入验证码页面
 */
class BindPhoneActivity : TitleActivity() {
    /**
     * This is sent as areaNo. onCreate sets it to the China code, and next() compares against that
     * same string to pick the stricter isPhone check.
     */
    var prefix = ""

    val openId: String? by lazy{
        intent.getStringExtra("openId")
    }

    val unionId: String? by lazy {
        intent.getStringExtra("unionId")
    }

    val wxData: WeChatInfo? by lazy {
        intent.getParcelableExtra<WeChatInfo>("wxData")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        setTitle(getString(R.string.str_bind_phone))
        prefix = getString(R.string.str_china_code)
        tv_prefix.setOnClickListener {
            startActivityForResult<SelectCountryCodeActivity>(0)
        }
        tv_next.setOnClickListener {
            next()
        }
        // skipInitialValue drops the event for the starting text, so tv_next keeps its
        // layout-defined enabled state until the user first edits the field.
        val phoneObs = RxTextView.textChangeEvents(et_phone).skipInitialValue()
        val disposable = phoneObs.applySchedulers().subscribe {
            tv_next.isEnabled = !it.text().isNullOrEmpty()
        }
        disposable.addTo(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                // If the "code" extra is missing, prefix becomes an empty string, and the phone
                // then goes through the eight-character length check in next().
                prefix = data.getStringExtra("code") ?: ""
                tv_prefix.text = getString(R.string.str_country_code, prefix)
            } else if (requestCode == 1) {
                //绑定手机号验证成功，返回
                setResult(Activity.RESULT_OK)
                // setResult comes before finish so the caller receives RESULT_OK.
                finish()
            }
        }
    }

    private fun next() {
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        // For example, "12345678" passes under any non-China prefix because its length is 8, but
        // under the China code it must also pass isPhone.
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isPhone()) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else if (phone.length < 8) {
            Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
            return
        }
        showDialog()
        val obs = ApiEndpoints.apiService.post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to prefix, "codeType" to "5"))
        // This activity is passed three times: as the view, as the base view, and as the source of
        // prefix and the WeChat ids read on success.
        obs.applySchedulers().subscribe(SendSmsSubscriber(true, this, this, this, phone))
    }

}
