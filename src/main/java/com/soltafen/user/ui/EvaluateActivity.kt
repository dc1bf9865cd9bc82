/*
 * Reuses the order detail layout, puts the header in from the order and places the rating panel in
 * its frame.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.soltafen.user.models.Order
import com.velrero.user.R
import org.jetbrains.anko.support.v4.withArguments

/**
 * Rates the driver of a paid order ("data_order"): the order header above TripFinishedFragment's
 * rating panel. Any exit reports RESULT_OK so the list behind reloads.
 */
class EvaluateActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout of the order detail screen is needed because showOrderInfo writes into its
        // header views.
        setContentView(R.layout.activity_order_detail)
        setTitle("评价司机")
        // Set before anything else, so even an immediate back press returns OK.
        setResult(Activity.RESULT_OK)
        val order = intent.getSerializableExtra("data_order") as Order
        showOrderInfo(order)
        // On recreation the fragment manager restores the rating panel itself. Replacing it again
        // would rebuild it and lose its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_order, TripFinishedFragment().withArguments("data" to order), "evaluate")
                .commit()
        }
    }
}
