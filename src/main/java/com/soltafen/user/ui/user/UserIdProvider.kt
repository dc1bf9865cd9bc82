/*
 * Both methods read the same userId key from the default MMKV store and return it, possibly null.
 */
package com.soltafen.user.ui.user

import com.tencent.mmkv.MMKV

object UserIdProvider {
    fun getUserId(): String? {
        return MMKV.defaultMMKV().decodeString("userId")
    }

    fun readUserId(): String? {
        val kv = MMKV.defaultMMKV()
        val userId = kv.decodeString("userId")
        return userId
    }
}
