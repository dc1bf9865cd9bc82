/*
 * Shows a frameless dialog pinned to the bottom of the screen where the user picks a rider count
 * from a non-cyclic wheel. The labels "1人" to "6人" are built into counts once the view exists and
 * are handed to the wheel through ArrayWheelAdapter. Confirm reads the wheel's current index,
 * looks up the label at that index and passes both to listener before dismissing. Cancel only
 * dismisses.
 */
package com.soltafen.user.ui.special_car.dialogs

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

class SelectPeopleCountDialog : BaseDialogFragment<String>() {

    private val counts = ArrayList<String>()
    private var isDestroy: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set Layout
        dialog?.window?.setLayout(
            matchParent,
            wrapContent
        )
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_select_people_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WheelView>(R.id.wheelView).setCyclic(false)
        populateCounts()
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // The wheel's index maps straight into counts, so index 2 gives "3人".
            val count = counts[requireView().findViewById<WheelView>(R.id.wheelView).currentItem]
            listener?.onResult(requireView().findViewById<WheelView>(R.id.wheelView).currentItem,count)
            dismiss()
        }
    }

    private fun populateCounts() {
        // The inclusive range 1..6 gives exactly six entries, at indices 0 to 5.
        for (i in 1..6) {
            counts.add(i.toString() + "人")
        }
        requireView().findViewById<WheelView>(R.id.wheelView).adapter = ArrayWheelAdapter(counts)
    }

    override fun onDestroyView() {
        isDestroy = true
        super.onDestroyView()
    }

}
