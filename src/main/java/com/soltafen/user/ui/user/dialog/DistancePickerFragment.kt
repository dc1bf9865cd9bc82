/*
 * Picker over the distance_limit strings: one non-cyclic wheel in the shared dialog_wheel_picker
 * layout, shown as a full-width sheet at the bottom. Confirming passes the wheel's index and label
 * to the listener from BaseDialogFragment and then dismisses. Cancelling just dismisses and
 * reports nothing.
 */
package com.soltafen.user.ui.user.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.contrarywind.view.WheelView
import com.soltafen.user.adapter.ArrayWheelAdapter
import com.velrero.user.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * Bottom wheel of R.array.distance_limit; confirming reports the position and its label.
 */
class DistancePickerFragment : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The frameless style leaves the look to the layout and the Dialog theme.
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is sized only once the dialog exists: full width, content height, and pinned
        // to the bottom edge.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_wheel_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val options = resources.getStringArray(R.array.distance_limit).toList()
        val wheel = view.findViewById<WheelView>(R.id.wv_first)
        wheel.setCyclic(false)
        wheel.adapter = ArrayWheelAdapter(options)
        view.findViewById<TextView>(R.id.tv_title).text = "生效距离"
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Index and label are read from the same list, so position 2 always pairs with the
            // third string of distance_limit.
            listener?.onResult(wheel.currentItem, options[wheel.currentItem])
            dismiss()
        }
    }
}
