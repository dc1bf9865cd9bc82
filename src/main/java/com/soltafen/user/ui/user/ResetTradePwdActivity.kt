/*
 * Collects the trade password twice in one PasswordInputEdt and then posts it to the server. The
 * step field drives the flow: the first full entry is stored and the field is cleared, and the
 * second entry is checked against it. The finish button is enabled only when the two match.
 * Pressing it sends either an update with the old password (type 1) or a reset with a verification
 * code. A subscriber then closes the screen on success.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.disable
import cn.kt.baselib.utils.enable
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.view.PasswordInputEdt
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

class ResetTradePwdActivity : TitleActivity() {

    // 0: waiting for the first entry, 1: waiting for the confirmation entry
    private var step = 0
    /**
     * userId, phone and area prefix are read once from default MMKV storage, on first use. A
     * missing key becomes an empty string, which is still sent in the request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") ?: "" }
    private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") ?: "" }
    private val prefix by lazy { MMKV.defaultMMKV().decodeString("userPhoneArea") ?: "" }
    /**
     * Only the reset request uses code. Without the extra it is an empty string.
     */
    private val code by lazy {
        if (intent.hasExtra("code")) {
            intent.getStringExtra("code") ?: ""
        } else {
            ""
        }
    }
    private val oldPwd by lazy {
        if (intent.hasExtra("oldPwd")) {
            intent.getStringExtra("oldPwd")
        } else {
            ""
        }
    }
    /**
     * A missing extra defaults to 0, which selects the reset path.
     */
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }

    private var firstPwd = ""
    private var twicePwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_trade_pwd)
        setTitle("交易密码")
        findViewById<PasswordInputEdt>(R.id.et_code).setOnInputOverListener(object :
            PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(pwd: String?) {
                // On the first completed entry, keep it and clear the field so that the same view
                // takes the confirmation.
                if (step == 0) {
                    firstPwd = pwd.toString()
                    findViewById<TextView>(R.id.tv_tip).text = "请再次填写以确认"
                    findViewById<PasswordInputEdt>(R.id.et_code).clearInput()
                    step = 1
                } else if (step == 1) {
                    // On a mismatch the entry is cleared but step stays 1. The next entry is
                    // therefore compared with the same firstPwd, and a new first password needs
                    // the screen reopened.
                    twicePwd = pwd.toString()
                    if (firstPwd != twicePwd) {
                        val toast = Toast.makeText(
                            this@ResetTradePwdActivity,
                            "两次密码不一致，请重新输入", Toast.LENGTH_SHORT
                        )
                        toast.show()
                        findViewById<PasswordInputEdt>(R.id.et_code).clearInput()
                        findViewById<TextView>(R.id.tv_finish).disable()
                    } else {
                        findViewById<TextView>(R.id.tv_finish).enable()
                    }
                }
            }

            override fun onInputChanged(input: String?) {
                // Any edit below six characters disables finish again, so a matched pair keeps it
                // enabled only until the field changes. A null input counts as length 0.
                if ((input?.length ?: 0) < 6) {
                    findViewById<TextView>(R.id.tv_finish).disable()
                }
            }
        })
        findViewById<TextView>(R.id.tv_finish).setOnClickListener {
            // type 1 changes the password using the old one, otherwise it is reset with a verification code
            if (type == 1) {
                updatePayPwd()
            } else {
                resetPayPwd()
            }
        }
    }

    private fun resetPayPwd() {
        showDialog()
        // firstPwd is what gets sent, because finish is enabled only after the confirmation
        // matched it.
        ApiEndpoints.apiService.post(
            "safeZone/resetPayPwd", mapOf(
                "userId" to userId,
                "phone" to phone,
                "areaNo" to prefix,
                "payPwd" to firstPwd.encrypt(),
                "code" to code
            ).toRequestBody()
        ).applySchedulers().subscribe(ResetPayPwdSubscriber(true, this, this, this))
    }

    private fun updatePayPwd() {
        showDialog()
        // Here firstPwd goes out as newPayPwd, and the old password from the intent goes out as
        // payPwd. Both are passed through encrypt().
        ApiEndpoints.apiService.post(
            "safeZone/updatePayPwd", mapOf(
                "userId" to userId,
                "newPayPwd" to firstPwd.encrypt(),
                "payPwd" to oldPwd.encrypt()
            ).toRequestBody()
        ).applySchedulers().subscribe(UpdatePayPwdSubscriber(true, this, this, this))
    }
}
