/*
 * Hosts an OrderServiceMainFragment full screen, with the title bar and bottom bar hidden, and
 * hands it the CallOrderBody from the launching Intent as its arguments. Back presses go to that
 * fragment first, found by its "main" tag.
 */
package com.soltafen.user.ui.order

import android.os.Bundle

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.hide

import com.soltafen.user.models.CallOrderBody
import com.soltafen.user.fragments.OrderServiceMainFragment
import com.soltafen.user.ui.CallCarFragment
import com.velrero.user.R

import kotlinx.android.synthetic.main.activity_main.*

class OrderServiceMainActivity : BaseActivity() {

    // A missing "data_call_body" extra makes the non-null cast throw on first use.
    private val callBodyLazy by lazy { intent.getSerializableExtra("data_call_body") as CallOrderBody }

    private fun getCallBody() = callBodyLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        titleBar.hide()
        ll_home_bottom.gone()
        val mainFragment = OrderServiceMainFragment()
        mainFragment.setUserVisibleHint(true)
        mainFragment.setArguments(Bundle().apply {
            // Kept under the same "data_call_body" key as the Intent extra.
            putSerializable("data_call_body", getCallBody())
        })
        // The "main" tag must match the lookup in onBackPressed, or back presses will close the
        // activity directly.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, mainFragment, "main")
                .commit()
    }

    // The fragment tagged "main" handles back first. The activity closes only when that fragment
    // is not in back mode past the car-type panel or is not an OrderServiceMainFragment.
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag("main")
        if (fragment is OrderServiceMainFragment) {
            // A missing "bottom" child also counts as not a CallCarFragment, so the press is
            // forwarded.
            if (fragment.isBackMode && fragment.childFragmentManager.findFragmentByTag("bottom") !is CallCarFragment) {
                fragment.onBackPressed()
                return
            }
        }
        super.onBackPressed()
    }

}
