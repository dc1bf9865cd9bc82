/*
 * Confirms a purchase and returns RESULT_OK to the caller however the screen is closed, adding a
 * type extra only when continueBuy is set.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity

import com.velrero.user.R

import kotlinx.android.synthetic.main.activity_buy_success.*

class BuySuccessActivity : TitleActivity(){
    // Starts false, so only a true value adds type=1 to the result.
    private var continueBuy = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_success)
        title = "购买成功"

        tv_back_wallet.setOnClickListener {
            finish()
        }
    }

    // Every exit path, including the back-to-wallet button, passes through here, so the result is
    // always set before closing.
    override fun finish() {
        if(continueBuy){
            var intent = Intent()
            intent.putExtra("type",1)
            setResult(Activity.RESULT_OK,intent)
        }else{
            setResult(Activity.RESULT_OK)
        }

        super.finish()
    }
}
