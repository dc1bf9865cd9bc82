/*
 * Screen that asks for the current trade password before it can be reset. When the password input
 * reports completion, checkPwd() posts the stored userId and the encrypted password to
 * wallet/checkPayPwd, and TradePwdCheckSubscriber opens the reset screen on success. If any child
 * screen returns RESULT_OK, whether the reset flow or the forgotten password phone check with
 * request code 3, this screen also finishes with RESULT_OK.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.PasswordInputEdt
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_valid_trade_pwd.*
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt

class ValidTradePwdActivity : TitleActivity() {
    /**
     * Read from the default MMKV on first use, so it holds the value stored at that moment, or
     * null if none was saved.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_trade_pwd)
        title = getString(R.string.str_trade_pwd)
        et_code.setOnInputOverListener(object:PasswordInputEdt.OnInputOverListener{
            override fun onInputChanged(text: String?) {
            }

            override fun onInputOver(text: String?) {
                checkPwd(text.toString())
            }

        })
        tv_forget_trade_pwd.setOnClickListener { startActivityForResult(Intent(this, ValidPhoneActivity::class.java), 3) }
        tv_forget_trade_pwd.paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
        tv_forget_trade_pwd.paint.isAntiAlias = true //抗锯齿
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
    private fun checkPwd(pwd:String){
        showDialog()
        val mBody = mapOf(Pair("userId",userId), Pair("",pwd.encrypt()))
        ApiEndpoints.apiService.post("wallet/checkPayPwd", mBody.toRequestBody()).applySchedulers().subscribe(
                TradePwdCheckSubscriber(true, this, this, this, pwd)
        )
    }
}
