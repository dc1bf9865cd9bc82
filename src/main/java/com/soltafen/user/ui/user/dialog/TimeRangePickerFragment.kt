/*
 * Picks a time range on two wheels of the shared dialog_wheel_picker layout, shown as a full-width
 * sheet at the bottom. Both wheels use the same 48 half-hour slots and start at the "start" and
 * "end" arguments. Confirming reports code 0 with both times joined by a comma, then dismisses.
 */
package com.soltafen.user.ui.user.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.visible
import com.contrarywind.view.WheelView
import com.soltafen.user.adapter.ArrayWheelAdapter
import com.velrero.user.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * Bottom wheels of a start and an end time ("HH:mm", half-hour steps) opened at the "start" and
 * "end" arguments; confirming reports "start,end".
 */
class TimeRangePickerFragment : BaseDialogFragment<String>() {
    /**
     * Index i becomes hour i/2 and minute (i%2)*30. So 0 is "00:00", 3 is "01:30" and 47 is
     * "23:30".
     */
    private val times = (0 until 48).map { String.format("%02d:%02d", it / 2, it % 2 * 30) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_wheel_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val start = view.findViewById<WheelView>(R.id.wv_first)
        val end = view.findViewById<WheelView>(R.id.wv_second)
        // DistancePickerFragment uses this same layout with only the first wheel; this picker also
        // shows the second.
        end.visible()
        for ((wheel, key) in listOf(start to "start", end to "end")) {
            wheel.adapter = ArrayWheelAdapter(times)
            // indexOf gives -1 for a missing argument or for a time off the half-hour grid, such
            // as "08:15". maxOf then turns that into slot 0, which is "00:00".
            wheel.currentItem = maxOf(0, times.indexOf(arguments?.getString(key)))
        }
        view.findViewById<TextView>(R.id.tv_title).text = "生效时间"
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // For example, slots 16 and 36 report "08:00,18:00".
            listener?.onResult(0, times[start.currentItem] + "," + times[end.currentItem])
            dismiss()
        }
    }
}
