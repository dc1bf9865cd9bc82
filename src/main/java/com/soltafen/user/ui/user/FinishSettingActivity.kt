/*
 * Final step screen of a settings flow: all three step markers are drawn as done, and the type
 * extra decides whether the action row is shown. Both actions finish with RESULT_OK so the caller
 * can react, and withdraw also opens WithdrawActivity first.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_finish_setting.*
import org.jetbrains.anko.startActivity

class FinishSettingActivity : TitleActivity() {

    private val type:Int by lazy {
        intent.getIntExtra("type",0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_setting)
        setTitle(getString(R.string.user_finish_setting))

        tv_back_wallet.setOnClickListener {
            //返回钱包详情
            setResult(RESULT_OK)
            finish()
        }

        tv_withdraw.setOnClickListener {
            //提现流程
            this.startActivity<WithdrawActivity>()
            setResult(RESULT_OK)
            finish()
        }

        tv_dot_step1.isSelected = true
        tv_dot_step2.isSelected = true
        tv_dot_step3.isSelected = true
        tv_step1.isSelected = true
        tv_step2.isSelected = true
        tv_step3.isSelected = true

        // Only type 0, which is also the default when the extra is missing, keeps the
        // back-to-wallet and withdraw actions.
        if(type!=0){
            ll_actions.gone()
        }else{
            ll_actions.visible()
        }
    }
}
