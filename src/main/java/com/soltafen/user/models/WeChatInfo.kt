/*
 * Parcelable WeChat profile written field by field; the Parcel constructor must read openId, nick,
 * head and gender in exactly the order writeToParcel wrote them, or values land in the wrong
 * fields.
 */
package com.soltafen.user.models

import android.os.Parcel
import android.os.Parcelable

/**
 * WeChat profile handed from login to phone binding (extra "wxData").
 */
data class WeChatInfo(val openId: String? = "") : Parcelable {
    var nick: String? = ""
    var head: String? = ""
    var gender: String? = ""

    constructor(parcel: Parcel) : this(parcel.readString()) {
        nick = parcel.readString()
        head = parcel.readString()
        gender = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(openId)
        parcel.writeString(nick)
        parcel.writeString(head)
        parcel.writeString(gender)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so the platform finds it as a static field when it rebuilds the object from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<WeChatInfo> {
        override fun createFromParcel(parcel: Parcel): WeChatInfo = WeChatInfo(parcel)

        override fun newArray(size: Int): Array<WeChatInfo?> = arrayOfNulls(size)
    }
}
