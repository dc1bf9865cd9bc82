/*
 * Binds each rating option's text to a row and copies its isSelected flag onto the view's selected
 * state, so a flag change shows only once the row is bound again.
 */
package com.soltafen.user.ui.common.adapter

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.EvaluateOption
import com.velrero.user.R

/** Rating tags as chips; a selected tag is drawn highlighted. */
class EvaluateAdapter(mData: ArrayList<EvaluateOption>) : HFRecyclerAdapter<EvaluateOption>(mData, R.layout.item_evaluate_option) {
    override fun onBind(holder: ViewHolder, position: Int, data: EvaluateOption) {
        val tv = holder.getView<TextView>(R.id.tv_option)
        tv.text = data.content
        tv.isSelected = data.isSelected
    }
}
