/*
 * Binds each preset amount JSON object into the single text cell of the recharge grid.
 */
package com.soltafen.user.ui.user.wallet

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.formatNumber
import com.google.gson.JsonObject
import com.velrero.user.R

/** The preset top-up amounts (wallet/chargeTypeList): the amount, and the gift on a second line when there is one. */
class RechageAdapter(mData: ArrayList<JsonObject>) : HFRecyclerAdapter<JsonObject>(mData, R.layout.item_grid_recharge) {
    override fun onBind(holder: ViewHolder, position: Int, data: JsonObject) {
        val present = data.optDouble("presentMoney")
        // For example, presentMoney 20 adds a second line of 送 with the formatted 20. A present of
        // 0 or less adds no line.
        holder.setText(R.id.tv_content, "${data.optDouble("chargeMoney").formatNumber()}元" +
                if (present > 0) "\n送${present.formatNumber()}元" else "")
    }
}
