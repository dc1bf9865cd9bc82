package com.soltafen.user.ui.user

import com.tencent.mmkv.MMKV

object UserIdProvider {
    fun getUserId(): String? {
        // Null when no userId is stored in the default MMKV instance.
        return MMKV.defaultMMKV().decodeString("userId")
    }
}
