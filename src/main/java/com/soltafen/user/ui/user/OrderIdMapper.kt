/*
 * Gives an order's id as text, or an empty string when the id is null.
 */
package com.soltafen.user.ui.user

import com.soltafen.user.models.Order

object OrderIdMapper {
    fun toOrderId(order: Order): CharSequence {
        return order.id?:""
    }
}
