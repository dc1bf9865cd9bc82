package com.soltafen.user.ui.user

import com.tencent.mmkv.MMKV

/**
 * Reads "userId" from the default MMKV store. Returns null when nothing is stored under that key.
 */
object UserIdProvider {
    fun readUserId(): String? {
        val kv = MMKV.defaultMMKV()
        val userId = kv.decodeString("userId")
        return userId
    }
}
