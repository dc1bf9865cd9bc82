/*
 * Describes one invite entry whose fields Gson maps from JSON.
 */
package com.soltafen.user.models

import com.google.gson.annotations.SerializedName

data class InviteRecord(val id: String? = "") {
    val nickName: String? = ""
    val time: String? = ""
    /**
     * Gson fills money from the JSON key totalMoney, not from a key named money.
     */
    @SerializedName("totalMoney")
    val money: Double? = 0.0
    val avatar: String? = ""
    val phone: String? = ""
    val parentUser: String? = ""
}
