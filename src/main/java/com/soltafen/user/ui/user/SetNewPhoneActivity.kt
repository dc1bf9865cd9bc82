/*
 * Changes the phone number of the user named by the "userId" extra. The user picks an area code
 * through SelectCountryCodeActivity (request 0), asks for an SMS code for the typed number, then
 * submits the number, area code, user id and code together. Success returns RESULT_OK. Sending and
 * submitting both validate the number through phone() first, and a 60-second countdown keeps the
 * send button disabled after a code goes out.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.isPhone
import com.google.gson.JsonObject
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_set_new_phone.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * New number for the user whose old number and ID card were checked (extra "userId"): an SMS code to
 * the new number, then "safeZone/updatePhone".
 */
class SetNewPhoneActivity : TitleActivity() {
    /**
     * This value is sent as "areaNo" and "newAreaNo". It starts as str_china_code and is replaced
     * by whatever code the picker returns.
     */
    private var prefix = ""
    private val userId by lazy { intent.getStringExtra("userId") ?: "" }
    /**
     * Counts 60 s in 1 s ticks and shows the whole seconds left on the send button, so the first
     * tick reads 59 because integer division truncates. At the end it re-enables the button.
     */
    private val countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
        override fun onFinish() {
            tv_get_code.text = "重新获取"
            tv_get_code.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            tv_get_code.text = String.format("重新获取(%s)", millisUntilFinished / 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_new_phone)
        setTitle("设置新手机号")
        prefix = getString(R.string.str_china_code)
        tv_prefix.setOnClickListener { startActivityForResult<SelectCountryCodeActivity>(0) }
        tv_get_code.setOnClickListener { phone()?.let { sendSms(it) } }
        tv_next.setOnClickListener { next() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && data != null) {
            // If the result has no extra, the prefix becomes empty, and phone() then checks the
            // number only by length.
            prefix = data.getStringExtra("code") ?: ""
            tv_prefix.text = getString(R.string.str_country_code, prefix)
        }
    }

    /** The entered number, or null after telling what is wrong with it. */
    private fun phone(): String? {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            toast(getString(R.string.error_phone_empty))
            return null
        }
        // The strict isPhone check applies only while the China code is selected. With any other
        // area code the number just needs 8 or more characters, so "1234567" fails and "12345678"
        // passes.
        if (if (prefix == getString(R.string.str_china_code)) !phone.isPhone() else phone.length < 8) {
            toast(getString(R.string.error_phone_format))
            return null
        }
        return phone
    }

    private fun sendSms(phone: String) {
        showDialog()
        ApiEndpoints.apiService.post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to prefix, "codeType" to "2"))
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    toast("发送成功")
                    // The button is disabled only after the server accepts the request, so a
                    // failed send can be retried at once.
                    tv_get_code.isEnabled = false
                    countDownTimer.start()
                }
            })
    }

    private fun next() {
        // The number is validated again here because it may have been edited after the code was
        // sent.
        val phone = phone() ?: return
        val code = et_code.text.toString().trim()
        if (code.isEmpty()) {
            toast("验证码不能为空")
            return
        }
        showDialog()
        ApiEndpoints.apiService.post("safeZone/updatePhone", mapOf("newPhone" to phone, "newAreaNo" to prefix, "userId" to userId, "code" to code))
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    toast("手机号更新成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so that no further tick or finish callback reaches the views of a
        // destroyed screen.
        countDownTimer.cancel()
    }
}
