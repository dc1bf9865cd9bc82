/*
 * Date range filter. Each of the two labels opens a DatePickerDialog on today's date and shows the
 * chosen day. Reset and confirm both dismiss and pass code 1 with "start,end" to the listener;
 * reset sends 不限 for both ends.
 */
package com.soltafen.user.ui.user.dialogs

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.dialog_filter.*
import java.util.Calendar

/**
 * Picks a date range for the statements. Result 1 carries "start,end" (yyyy-MM-dd), "不限" for an open end.
 */
class FilterFragment : BaseDialogFragment<String>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_start.setOnClickListener { pickDate(tv_start) }
        tv_end.setOnClickListener { pickDate(tv_end) }
        tv_reset.setOnClickListener { finish("不限,不限") }
        // Sends whatever the labels currently show, so an untouched label sends its layout text
        // rather than a date.
        tv_sure.setOnClickListener { finish("${tv_start.text},${tv_end.text}") }
    }

    private fun pickDate(view: TextView) {
        val c = Calendar.getInstance()
        // Calendar months count from 0, which is why the listener adds 1: m = 2 prints as "03",
        // and single-digit days get a leading zero.
        DatePickerDialog(requireContext(), { _, y, m, d ->
            view.text = String.format("%04d-%02d-%02d", y, m + 1, d)
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun finish(range: String) {
        dismiss()
        listener?.onResult(1, range)
    }
}
