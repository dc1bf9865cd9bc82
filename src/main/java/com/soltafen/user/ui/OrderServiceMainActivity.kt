package com.soltafen.user.ui

import android.os.Bundle
import cn.kt.baselib.activity.BaseActivity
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
        immersionBar.init()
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
        // Back is consumed only when the tagged fragment is in back mode past the car-type panel
        // (waiting or in trip); then it returns to that panel instead of closing the screen.
        if (fragment != null && fragment is OrderServiceMainFragment) {
            if (fragment.isBackMode && fragment.childFragmentManager.findFragmentByTag("bottom") !is CallCarFragment) {
                fragment.onBackPressed()
                return
            }
        }
        super.onBackPressed()
    }



}
