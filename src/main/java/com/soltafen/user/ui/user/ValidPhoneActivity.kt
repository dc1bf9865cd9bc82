/*
 * Verifies the phone number stored in MMKV before the trade password is reset. A code is sent when
 * the screen opens and again on request. Once the code input reports that it is complete, the code
 * is checked, and a valid one is passed on to ResetTradePwdActivity (request 1). Only a RESULT_OK
 * from that screen closes this one with RESULT_OK, so backing out of the reset leaves the user
 * here to try again.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.PasswordInputEdt
import com.google.gson.JsonObject
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_valid_code.*
import org.jetbrains.anko.startActivityForResult

/**
 * "Forgot the trade password": an SMS code sent to the bound phone, then a new password (ResetTradePwdActivity).
 * Returns RESULT_OK once the password is reset.
 */
class ValidPhoneActivity : TitleActivity() {
    private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") ?: "" }
    /**
     * The area falls back to "86" and the phone to an empty string, so requests still go out when
     * nothing was saved.
     */
    private val areaNo by lazy { MMKV.defaultMMKV().decodeString("userPhoneArea") ?: "86" }
    /**
     * Runs for 60 s in 1 s ticks: it shows the seconds left on the button while running and
     * enables the button again at the end.
     */
    private val countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            tv_get_code.text = String.format("重新获取(%s)", millisUntilFinished / 1000)
        }

        override fun onFinish() {
            tv_get_code.text = "重新获取"
            tv_get_code.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_code)
        setTitle("验证手机号")
        tv_sent_code.text = getString(R.string.str_code_sent, "+$areaNo $phone")
        et_code.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(text: String?) {
                checkSms(text.toString())
            }

            override fun onInputChanged(text: String?) {
            }
        })
        tv_get_code.setOnClickListener { sendSms() }
        // The first code is requested as soon as the screen opens, without a tap.
        sendSms()
    }

    private fun sendSms() {
        showDialog()
        ApiEndpoints.apiService.post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to areaNo, "codeType" to "2"))
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    tv_get_code.isEnabled = false
                    countDownTimer.start()
                }
            })
    }

    private fun checkSms(code: String) {
        showDialog()
        ApiEndpoints.apiService.post("smsRecord/checkSms", mapOf("phone" to phone, "areaNo" to areaNo, "code" to code, "codeType" to "2"))
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    // The code that passed the check is handed on as the "code" extra.
                    startActivityForResult<ResetTradePwdActivity>(1, "code" to code)
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    // A rejected code empties the input so the user can type again, after the base
                    // class has handled the error.
                    et_code.clearInput()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as backing out of the reset, leaves this screen open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }
}
