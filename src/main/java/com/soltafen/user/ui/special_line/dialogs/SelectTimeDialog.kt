/*
 * Shows a bottom-anchored dialog with three wheels for picking a booking day, hour and minute, and
 * returns the pick through the base class listener. The day wheel lists today, tomorrow and the
 * day after, and initTimeWheels limits the hour and minute wheels to the earliest bookable time
 * from now. The two selection listeners keep oldDaySelectIdx and oldHourSelectIdx, so the time
 * wheels are rebuilt only when the pick crosses between the limited first entry and the rest. The
 * builders refill the days, realDays, hours and minutes fields, and the confirm button reads those
 * fields at the wheel indexes, so each wheel must show what its field holds.
 */
package com.soltafen.user.ui.special_line.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.formatNumber
import com.contrarywind.listener.OnItemSelectedListener
import com.soltafen.user.adapter.ArrayWheelAdapter
import com.velrero.user.R
import kotlinx.android.synthetic.main.dialog_select_time_layout.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.util.ArrayList
import java.util.Calendar
import cn.kt.baselib.utils.DateUtils

class SelectTimeDialog : BaseDialogFragment<ArrayList<String>>() {

    /**
     * 上一次选择的天数
     */
    private var oldDaySelectIdx = 0
    /**
     * 上一次选择的时
     */
    private var oldHourSelectIdx = 0
    /**
     * 是否销毁
     */
    private var isDestroy = false
    /**
     * 天数
     */
    private val days: ArrayList<String> = ArrayList()
    /**
     * 真实日期
     */
    private val realDays: ArrayList<String> = ArrayList()
    /**
     * 时
     */
    private val hours: ArrayList<String> = ArrayList()
    /**
     * 分
     */
    private val minutes: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the frameless style applies to it.
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists only after the dialog is created, so the full width and bottom
        // placement are set here rather than in onCreate.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_time_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wv_day.setCyclic(false)
        wv_hour.setCyclic(false)
        wv_minute.setCyclic(false)
        // The day list is built once per view, and from 23:40 its first entry is tomorrow instead
        // of today.
        wv_day.adapter = ArrayWheelAdapter(buildDayOptions())
        wv_day.currentItem = 0
        initTimeWheels()
        // Leaving today widens the hour and minute wheels to the full day, and returning to today
        // limits them again; moving among later days changes nothing.
        wv_day.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(i: Int) {
                if (isDestroy) return

                if (i != 0) {//不是今天
                    if (oldDaySelectIdx == 0) {//上一次选择的不是最小值就不去更新时间选择器
                        wv_hour.adapter = ArrayWheelAdapter(buildHourOptions(0))
                        wv_minute.adapter = ArrayWheelAdapter(buildMinuteOptions(0))
                        wv_hour.currentItem = 0
                        wv_minute.currentItem = 0
                    }
                } else {//是今天
                    if (oldDaySelectIdx != 0) {
                        initTimeWheels()
                    }
                }

                oldDaySelectIdx = i
            }
        })

        // Only today's first hour has limited minutes, so minutes are rebuilt just when the pick
        // enters or leaves that hour; initTimeWheels also moves the hour wheel back to its first
        // entry.
        wv_hour.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(i: Int) {
                if (isDestroy) return

                if (wv_day.currentItem == 0 && i == 0) {//选择的是今天的第一个小时
                    if (oldHourSelectIdx != 0) {//上次选择的不是第一个小时的话，则更新时分选择,否则不用处理
                        initTimeWheels()
                    }
                } else {//选择的日子不是今天或者 选择的是今天第一个小时后的某一时刻(非默认)
                    if (oldHourSelectIdx == 0) {//上一次选择的不是最小值就不去更新分钟选择器
                        wv_minute.adapter = ArrayWheelAdapter(buildMinuteOptions(0))
                        wv_minute.currentItem = 0
                    }
                }

                oldHourSelectIdx = i
            }
        })

        tv_cancel.setOnClickListener { dismiss() }

        tv_sure.setOnClickListener {
            //通知
            val stringBuilder = StringBuilder()
            // Takes the two-character relative-day label, so 明天 with 09点 and 30分 shows as 明天 09:30
            // after the replacements.
            val buildString = stringBuilder.append(days[wv_day.currentItem].substring(0, 2))
                    .append(" ")
                    .append(hours[wv_hour.currentItem]).append(minutes[wv_minute.currentItem])

            val list: ArrayList<String> = arrayListOf()

            val shownTime = buildString.toString().replace("点", ":").replace("分", "")
            // The first entry is for display; the second pairs the yyyy-MM-dd date from realDays
            // with the same time, giving yyyy-MM-dd 09:30.
            list.add(shownTime)
            //真实日期时间
            list.add("${realDays[wv_day.currentItem]} ${hours[wv_hour.currentItem]}${minutes[wv_minute.currentItem]}"
                    .replace("点", ":").replace("分", ""))
            // The day index is the wheel position, so after 23:40 index 0 means tomorrow; with no
            // listener set, nothing is delivered.
            listener?.onResult(wv_day.currentItem, list)
            dismiss()
        }
    }

    private fun initTimeWheels() {
        // Reads the clock on each call, so returning to today limits the wheels by the current
        // time, not the time the dialog opened.
        val millis = System.currentTimeMillis()
        var tempHour = DateUtils.formatDate(millis, "HH").toInt()
        val tempMinute = DateUtils.formatDate(millis, "mm").toInt()
        // From minute 40, booking moves to the next hour, and buildMinuteOptions maps these
        // minutes to a 00 start. For example, 14:45 offers 15:00 onward, and 23:45 offers
        // tomorrow from 00:00, which buildDayOptions then lists first.
        if (tempMinute >= 40) {//提前一个小时预定
            wv_hour.adapter = ArrayWheelAdapter(buildHourOptions(++tempHour % 24))
            wv_minute.adapter = ArrayWheelAdapter(buildMinuteOptions(tempMinute))
        } else {//当前小时内
            wv_hour.adapter = ArrayWheelAdapter(buildHourOptions(tempHour))
            wv_minute.adapter = ArrayWheelAdapter(buildMinuteOptions(tempMinute))

        }
        wv_hour.currentItem = 0
        wv_minute.currentItem = 0
        // Reset so the hour listener compares against the first hour the wheel now shows.
        oldHourSelectIdx = 0
    }

    /**
     * 构建日期选项
     */

    private fun buildDayOptions(): ArrayList<String> {
        days.clear()
        realDays.clear()
        val calendar: Calendar = Calendar.getInstance()
        // From 23:40 today has no bookable time left, so the days start with tomorrow.
        val todayOver = calendar[Calendar.HOUR_OF_DAY] == 23 && calendar[Calendar.MINUTE] >= 40
        days.add("今天" + DateUtils.formatDate(calendar.timeInMillis, "MM月dd日"))
        realDays.add(DateUtils.formatDate(calendar.timeInMillis, "yyyy-MM-dd"))
        var tempDay: Int = calendar[Calendar.DAY_OF_MONTH]
        val laterDayLabels = arrayOf("明天", "后天")
        (0 until 2).forEach {
            // Calendar is lenient by default, so setting day 32 after January 31 rolls to February
            // 1, and reading it back keeps tempDay in range for the next step.
            calendar[Calendar.DAY_OF_MONTH] = ++tempDay
            tempDay = calendar[Calendar.DAY_OF_MONTH]
            days.add(laterDayLabels[it] + DateUtils.formatDate(calendar.timeInMillis, "MM月dd日"))
            realDays.add(DateUtils.formatDate(calendar.timeInMillis, "yyyy-MM-dd"))
        }
        if (todayOver) {
            // Both lists drop the same entry so realDays stays aligned with days by index.
            days.removeAt(0)
            realDays.removeAt(0)
        }

        return days
    }

    /**
     * 根据当前时间构建合适的时间选项
     */
    private fun buildHourOptions(currentHour: Int): ArrayList<String> {
        hours.clear()
        (currentHour..23).forEach {
            hours.add(String.format("%02d点", it))
        }
        return hours
    }

    /**
     * 根据当前时间构建合适的分钟选项
     */
    private fun buildMinuteOptions(currentMinute: Int): ArrayList<String> {
        var tempBegin = 0

        if (currentMinute != 0) {
            // Rounds down to ten minutes and adds twenty: at minute 15 the options start at 30,
            // and at 35 only 50 remains.
            tempBegin = currentMinute / 10 * 10 + 20
        }

        // Minute 40 and later give 60 or more, which falls back to a full start at 00, matching
        // the next hour chosen in initTimeWheels.
        if (tempBegin > 50) {
            tempBegin = 0
        } else if (tempBegin > 60) {
            tempBegin = 10
        }
        minutes.clear()
        for (i in 0..5) {
            if (i * 10 >= tempBegin) {
                minutes.add(String.format("%02d分", (i * 10)))
            }
        }
        return minutes
    }

    override fun onDestroyView() {
        // Set before super so callbacks arriving while the view is torn down return without
        // touching the wheels.
        isDestroy = true
        super.onDestroyView()
    }

}
