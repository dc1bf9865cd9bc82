/*
 * Screen shown after a successful withdrawal. It sets its title and closes itself when the
 * back-to-wallet text is tapped.
 */
package com.soltafen.user.ui.user.wallet

import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity

import com.velrero.user.R

class WithdrawSuccessActivity : TitleActivity() {
    private var continueBuy = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_success)
        setTitle("提现成功")
        findViewById<TextView>(R.id.tv_back_wallet).setOnClickListener {
            finish()
        }
    }
}
