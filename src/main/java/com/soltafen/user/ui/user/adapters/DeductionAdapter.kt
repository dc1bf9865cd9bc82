/*
 * Binds Deduction items into a grid of amount tiles that act as a single choice. Tapping an
 * unselected tile clears every selection, selects that tile, rebinds all rows and then reports the
 * position to the item click listener.
 */
package com.soltafen.user.ui.user.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Deduction
import com.velrero.user.R
import cn.kt.baselib.utils.formatMoney

class DeductionAdapter(
    mData: ArrayList<Deduction>
) : HFRecyclerAdapter<Deduction>(mData, R.layout.item_grid_deduction) {

    override fun onBind(holder: ViewHolder, position: Int, data: Deduction) {
        val tv_content: TextView = holder.getView(R.id.tv_content)
        tv_content.text = "¥${data.buyMoney.formatMoney()}"
        tv_content.isSelected = data.isSelected

        tv_content.setOnClickListener {
            // Tapping the tile that is already selected does nothing, and no click is reported.
            if (data.isSelected) {
                return@setOnClickListener
            }
            resetAll()
            // resetAll has just cleared this flag, so negating it always sets it to true.
            data.isSelected = !data.isSelected
            // A full refresh is needed because the previously selected tile may be in another row.
            notifyDataSetChanged()
            mOnItemClickListener?.onItemClick(it, position)
        }
    }

    private fun resetAll() {
        // Clears the flag on every item in mData, so no earlier selection is left set.
        mData.forEach {
            if (it.isSelected) {
                it.isSelected = false
            }
        }
    }


}
