/*
 * A two-button message dialog whose texts come from its arguments. Either button dismisses it and
 * reports 0 or 1 to the listener, with no data.
 */
package com.soltafen.user.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import com.velrero.user.R
import kotlinx.android.synthetic.main.dialog_confirm.*

/**
 * Message with a left (0) and a right (1, confirm) button. Arguments: "title", "msg", "left", "right",
 * "hideLeft", "cancelable".
 */
class ConfirmDialogFragment : BaseDialogFragment<Any>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments or the key are missing, the dialog stays cancelable.
        isCancelable = arguments?.getBoolean("cancelable", true) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_confirm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: Bundle()
        val title = args.getString("title")
        if (title.isNullOrEmpty()) tv_title.gone() else tv_title.text = title
        // Read as a CharSequence, so styled text can be passed as well as plain strings.
        tv_msg.text = args.getCharSequence("msg")
        // Null or empty button texts keep the layout's own labels.
        args.getString("left")?.let { if (it.isNotEmpty()) tv_left.text = it }
        args.getString("right")?.let { if (it.isNotEmpty()) tv_right.text = it }
        if (args.getBoolean("hideLeft")) tv_left.gone()
        tv_left.setOnClickListener { onClick(0) }
        tv_right.setOnClickListener { onClick(1) }
    }

    private fun onClick(which: Int) {
        // The dialog is dismissed before the listener runs, whichever button was pressed.
        dismiss()
        listener?.onResult(which, null)
    }
}
