/*
 * Confirms a completed withdrawal under a fixed title, and its only button closes the screen,
 * returning to whatever lies below it.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_wallet_success.*

class WithdrawSuccessActivity:TitleActivity() {
    private var continueBuy=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_success)
        this.title="提现成功"
        tv_back_wallet.setOnClickListener {
            finish()
        }
    }
}
