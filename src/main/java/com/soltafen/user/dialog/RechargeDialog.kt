/*
 * Asks the user to confirm a top-up on the shared confirm layout, showing the amount and, when
 * there is one, the gift amount. The left button reports 0 and the right button reports 1, each
 * after dismissing the dialog.
 */
package com.soltafen.user.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.dialog_confirm.*

/**
 * Confirms a top-up. Arguments: "rechargeMoney", "rechargeCoupon" (the gift, may be empty). Result 1 = confirm.
 */
class RechargeDialog : BaseDialogFragment<Any>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_confirm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val coupon = arguments?.getString("rechargeCoupon")
        tv_title.text = "确认充值"
        // The gift line is left out when the coupon is null, empty or parses to exactly 0.0. For
        // example, "0.00" hides the line, "5" shows it, and non-numeric text is shown as given.
        tv_msg.text = "充值金额：¥${arguments?.getString("rechargeMoney")}" +
                if (coupon.isNullOrEmpty() || coupon.toDoubleOrNull() == 0.0) "" else "\n赠送金额：¥$coupon"
        tv_right.text = "确认充值"
        tv_left.setOnClickListener {
            dismiss()
            listener?.onResult(0, null)
        }
        tv_right.setOnClickListener {
            dismiss()
            listener?.onResult(1, null)
        }
    }
}
