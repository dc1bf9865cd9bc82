/*
 * Binds each Deduction record into a list row that shows the purchase amount, the rebate when
 * there is one, the creation time and the combined total.
 */
package com.soltafen.user.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Deduction
import com.velrero.user.R
import cn.kt.baselib.utils.formatNumber

class BuyRecordAdapter(
    mData: ArrayList<Deduction>
) : HFRecyclerAdapter<Deduction>(
    mData, R.layout.item_list_all_record
) {

    override fun onBind(holder: ViewHolder, position: Int, data: Deduction) {
        // A null returnMoney counts as 0, so the rebate part of the text is added only for a
        // positive rebate.
        if ((data.returnMoney ?: 0.toDouble()) > 0) {
            holder.setText(R.id.tv_type,
                "购买¥${data.buyMoney.formatNumber("##.##")}，返利¥${data.returnMoney.formatNumber("##.##")}")
        } else {
            holder.setText(R.id.tv_type, "购买¥${data.buyMoney.formatNumber("##.##")}")
        }
        holder.setText(R.id.tv_time, data.createTime)
        // Nulls count as 0 in the sum. For example, buyMoney 100 and returnMoney 5.5 give 105.5,
        // which is then formatted with the ##.## pattern.
        holder.setText(R.id.tv_price,
            "+ ¥${((data.buyMoney ?: 0.toDouble()) + (data.returnMoney ?: 0.toDouble())).formatNumber("##.##")}")
    }
}
