package com.soltafen.user.ui

import android.os.Bundle
import cn.kt.baselib.activity.BaseActivity
import com.soltafen.user.fragments.MainFragment
import com.soltafen.user.fragments.OrderServiceMainFragment
import com.soltafen.user.models.CallOrderBody
import com.velrero.user.R

class OrderServiceMainActivity: BaseActivity() {

    /**
     * Forwarded unchanged to the fragment under the same key.
     */
    private val callBody : CallOrderBody by lazy { intent.getSerializableExtra("data_call_body") as CallOrderBody}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        immersionBar.f()
        val orderFragment = OrderServiceMainFragment().apply {
            userVisibleHint = true
            arguments = Bundle().apply {
                putSerializable("data_call_body", callBody)
            }
        }
        // onBackPressed finds the fragment by the "main" tag.
        supportFragmentManager.beginTransaction().replace(R.id.container, orderFragment, "main")
            .commit()
    }

    override fun onBackPressed() {
        // 获取main的fragment
        val fragment = supportFragmentManager.findFragmentByTag("main")
        // Back is consumed only when the tagged fragment is a MainFragment in back mode; then the
        // trip is finished instead of closing the screen.
        if (fragment != null && fragment is MainFragment) {
            if (fragment.isBackMode()) {
                fragment.finishTrip()
                return
            }
        }
        super.onBackPressed()
    }



}
