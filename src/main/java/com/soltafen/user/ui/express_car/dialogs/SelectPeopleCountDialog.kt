/*
 * Bottom dialog that lets the user pick a passenger count from one to six on a wheel. The labels
 * are built when the view is created and handed to the wheel. Confirming reads the wheel's current
 * index, reports that index and its label to the listener, then closes the dialog.
 */
package com.soltafen.user.ui.express_car.dialogs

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

//选择人数
class SelectPeopleCountDialog : BaseDialogFragment<String>() {

    private val counts: ArrayList<String> = arrayListOf()

    private var isDestroy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs here because the dialog and its window exist by this point. The dialog can then be
        // stretched to full width and pinned to the bottom of the screen.
        dialog?.window?.setLayout(matchParent,wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_people_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With cycling off, the wheel stops at the first and last entries instead of wrapping
        // around.
        view.findViewById<WheelView>(R.id.wheelView).setCyclic(false)
        populateCounts()
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {

            val wheelView = view.findViewById<WheelView>(R.id.wheelView)
            // The wheel index maps straight into counts, so index 2 yields 3人 and both are passed
            // on. No callback fires when no listener is set.
            val count = counts[wheelView.currentItem]

            val position = wheelView.currentItem
            listener?.onResult(position, count)
            dismiss()

        }
    }

    private fun populateCounts() {
        (1..6).forEach { i ->  counts.add("${i}人")}
        // requireView succeeds here because the fragment's view is already set by the time
        // onViewCreated calls this method.
        val wheelView = requireView().findViewById<WheelView>(R.id.wheelView)
        wheelView.adapter = ArrayWheelAdapter(counts)
    }


    override fun onDestroyView() {
        isDestroy = true
        super.onDestroyView()
    }
}
