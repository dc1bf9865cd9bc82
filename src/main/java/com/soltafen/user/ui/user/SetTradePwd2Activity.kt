/*
 * Collects a trade password twice through a PasswordInputEdt and binds it with wallet/bindBank.
 * Step 0 stores the first entry and clears the field; step 1 compares the second entry, toasting
 * and clearing on a mismatch, otherwise encrypting it and posting it with the user id.
 * BindBankSubscriber then returns RESULT_OK and finishes the screen.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.view.PasswordInputEdt
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_set_trade_pwd.*
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.encrypt

class SetTradePwd2Activity : TitleActivity() {

    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * Only 0 and 1 occur, and step never returns to 0, so a mismatch repeats the confirmation
     * rather than the first entry.
     */
    private var step = 0 //0 设置交易密码 1再次输入
    private var firstPwd = ""
    private var twicePwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_trade_pwd)
        setTitle(getString(R.string.user_set_trade_pwd))

        et_code.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(pwd: String?) {
                if (step == 0) {
                    firstPwd = pwd.toString()
                    tv_tip.text = "请再次填写以确认"
                    et_code.clearInput()
                    step = 1
                } else if (step == 1) {
                    twicePwd = pwd.toString()
                    if (firstPwd != twicePwd){
                        Toast.makeText(this@SetTradePwd2Activity,"两次密码不一致，请重新输入",Toast.LENGTH_SHORT).show()
                        et_code.clearInput()
                    }else{
                        updateSetting()
                    }

                }
            }

            override fun onInputChanged(pwd: String?) {
            }
        })
        changeUI()
    }

    private fun changeUI() {
        ll_dot.gone()
        ll.gone()
    }

    private fun updateSetting(){
        showDialog()
        // twicePwd equals firstPwd here, since this runs only after they matched.
        val ob = ApiEndpoints.apiService.post(
            "wallet/bindBank",
            mapOf("userId" to userId,"payPwd" to twicePwd.encrypt()).toRequestBody()
        ).applySchedulers()
        ob.subscribe(BindBankSubscriber(true, this, this,this))
    }

}
