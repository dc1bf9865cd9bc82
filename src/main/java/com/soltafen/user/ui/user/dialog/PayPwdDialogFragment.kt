/*
 * Payment password sheet that shows the "msg" and "money" arguments and reports through the
 * BaseDialogFragment listener. Both outcomes dismiss before calling the listener: the close icon
 * gives code 0 with null, and completing the input gives code 1 with the text.
 */
package com.soltafen.user.ui.user.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.view.PasswordInputEdt
import com.velrero.user.R
import kotlinx.android.synthetic.main.dialog_pay_pwd.*

/**
 * Asks for the 6-digit trade password of a payment. Arguments: "money" (shown as ¥money), "msg" (the line above it).
 * Result 1 carries the entered password; closing gives 0.
 */
class PayPwdDialogFragment : BaseDialogFragment<String>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_pay_pwd, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_msg.text = arguments?.getString("msg")
        // A missing "money" argument shows only the ¥ sign.
        tv_money.text = "¥${arguments?.getString("money") ?: ""}"
        iv_close.setOnClickListener {
            dismiss()
            listener?.onResult(0, null)
        }
        et_pwd.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(text: String?) {
                // The result is reported as soon as input is complete; there is no confirm button.
                dismiss()
                listener?.onResult(1, text)
            }

            override fun onInputChanged(text: String?) {
            }
        })
    }
}
