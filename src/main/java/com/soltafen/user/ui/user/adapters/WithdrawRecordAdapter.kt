/*
 * Binds each Record into a list row, showing its remark, its creation time and its money amount
 * with a yen-sign prefix.
 */
package com.soltafen.user.ui.user.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Record
import com.velrero.user.R
import java.util.ArrayList

class WithdrawRecordAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_all_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Record) = holder.run {
        getView<TextView>(R.id.tv_type).apply {
            text = data.remark
        }
        setText(R.id.tv_time, data.createTime)
        val sb = StringBuilder()
        if (data.isIncome == 1) {
            sb.append("-")
        }
        val price = String.format("${data.money}")
        sb.append(price)

        // The yen sign is inserted at index 0 after the minus is added, so money 12.5 with
        // isIncome 1 shows as ¥-12.5.
        setText(R.id.tv_price, sb.insert(0, "¥"))

        Unit
    }

}
