/*
 * Holds one contact of a user, filled from JSON by Gson, where phone and name come from the
 * contactPhone and contactName keys.
 */
package com.soltafen.user.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Contact(val id: String? = ""):Serializable {
    @SerializedName("contactPhone")
    var phone: String? = ""
    @SerializedName("contactName")
    var name:String?=""
    var  validBeginTime:String?=""
    var  validEndTime:String?=""
    var vaildMile:String?=""
    var userId:String?=""
    var isShareOrder:String?=""
}
