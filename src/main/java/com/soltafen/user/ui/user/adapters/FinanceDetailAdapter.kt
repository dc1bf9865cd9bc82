/*
 * Binds each Record into a finance-detail row showing its remark, a signed and colored amount, and
 * its creation time reformatted through DateUtils. Because rows are reused, onBind rewrites the
 * margin, color and text on every call.
 */
package com.soltafen.user.ui.user.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.formatNumber
import com.soltafen.user.models.Record
import com.velrero.user.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

class FinanceDetailAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_all_record) {
    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        // Only the first row gets a top margin
        val params = holder.itemView.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            if (position == 0) {
                params.topMargin = context.dip(8)
            } else {
                // Resetting to 0 matters because a reused view that once held position 0 would
                // otherwise keep its 8dp margin.
                params.topMargin = 0
            }
        }

        holder.setText(R.id.tv_type, data.remark)
        val tvPrice = holder.getView<TextView>(R.id.tv_price)
        val type = data.type
        when (type) {
            // These type codes show red with a minus sign; any other type, unknown ones included,
            // shows color_45c with a plus sign.
            1, 4, 7, 11, 12, 21 -> {
                tvPrice.textColor = ContextCompat.getColor(context, R.color.red)
                tvPrice.text = "-¥${data.money.formatNumber("##.##")}"
            }
            else -> {
                tvPrice.textColor = ContextCompat.getColor(context, R.color.color_45c)
                tvPrice.text = "+¥${data.money.formatNumber("##.##")}"
            }
        }
        val time = DateUtils.parseDate(data.createTime)
        val text = DateUtils.formatDate(time)
        holder.setText(R.id.tv_time, text)
    }

}
