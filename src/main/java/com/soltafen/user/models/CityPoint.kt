/*
 * Serializable service point with an address, distance and coordinates; the JSON key
 * servicePointid maps to id, which alone drives equals and hashCode.
 */
package com.soltafen.user.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CityPoint (
    @SerializedName("servicePointid")
    val id:String?="",
):Serializable {
    val address: String? = ""
    val pointName: String? = ""
    val serviceLineId: String? = ""
    val distances: Double? = 0.0
    val lon: Double? = 0.0
    val lat: Double? = 0.0
}
