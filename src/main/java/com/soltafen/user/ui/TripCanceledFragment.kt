/*
 * Shows a canceled order passed in the fragment arguments, filling its text views once when first
 * visible; the host calls onSheetChange to move the content down by sheet state.
 */
package com.soltafen.user.ui

import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.formatMoney
import com.soltafen.user.models.Order
import com.velrero.user.R
import kotlinx.android.synthetic.main.fragment_trip_canceled.*
import org.jetbrains.anko.dip

class TripCanceledFragment : BaseFragment() {
    override fun contentViewId(): Int {
        return R.layout.fragment_trip_canceled
    }

    /**
     * Arguments must hold an Order under "data", or the cast throws on first access.
     */
    private val order: Order by lazy { arguments?.getSerializable("data") as Order }

    override fun onFirstVisibleToUser() {
        // Any state besides 20, 21 or 22 leaves the label's existing text.
        if (order.state == 20) {
            tv_cancel_by.text = "用户取消"
        } else if (order.state == 21) {
            tv_cancel_by.text = "司机取消"
        } else if (order.state == 22) {
            tv_cancel_by.text = "平台取消"
        }

        tv_cost.text = "¥${order.cancelMoney.formatMoney()}"

        tv_reason.text = order.reason

        tv_detail.text = order.reasonMark.let { if (it.isNullOrEmpty()) "无" else it }
    }

    fun onSheetChange(type: Int) {
        val params = ll.layoutParams
        // Top offset of the content depends on the sheet state and whether a mark is present
        val top = if (type == 1) {
            requireActivity().dip(96)
        } else {
            if (order.mark.isNullOrEmpty()) {
                requireActivity().dip(220)
            } else {
                requireActivity().dip(250)
            }
        } + requireActivity().dip(36)
        if (params is ViewGroup.MarginLayoutParams) {
            params.topMargin = top
        }
        // Setting the params again makes the view lay out with the new margin.
        ll.layoutParams = params
    }
}
