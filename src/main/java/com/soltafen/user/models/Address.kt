/*
 * Serializable usual-address record that Gson fills from the server, taking the city from either
 * "city" or "cityName"; being Serializable, it can be put whole into an Intent or Bundle.
 */
package com.soltafen.user.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Usual address (home: type 0 / tagName "家", company: type 1 / tagName "公司").
 */
data class Address(val id: String? = "") : Serializable {
    val type: Int? = 0
    var address: String? = ""
    var lat: Double? = 0.0
    var lon: Double? = 0.0
    var tagName: String? = ""
    /** Sent as cityName when saving. */
    @SerializedName(value = "city", alternate = ["cityName"])
    var city: String? = ""
    var cityId: String? = ""
    var cityCode: String? = ""
}
