/*
 * Carries a city record between Android components through Parcelable, with id in the constructor
 * and the other fields set afterwards.
 */
package com.soltafen.user.models

import android.os.Parcel
import android.os.Parcelable

data class City (
    val id: String?="",
) :Parcelable{

    var province: String? = ""
    var cityRegionId:String?=""
    var city:String?=""
        get() = field?.replace("市辖区","")?:""
    var destCityId:String?=""

    /**
     * Fields are read in the same order writeToParcel writes them, id first for the primary
     * constructor; any reordering shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()
    ) {
        province = parcel.readString()
        cityRegionId = parcel.readString()
        city = parcel.readString()
        destCityId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(province)
        parcel.writeString(cityRegionId)
        parcel.writeString(city)
        parcel.writeString(destCityId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<City> {
        override fun createFromParcel(parcel: Parcel): City {
            return City(parcel)
        }

        override fun newArray(size: Int): Array<City?> {
            return arrayOfNulls(size)
        }
    }
}
