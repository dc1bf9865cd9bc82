/*
 * Reads the stored userId string from the default MMKV instance, giving null when no value is
 * stored under that key.
 */
package com.soltafen.user.ui

import com.tencent.mmkv.MMKV

private object UserIdProvider : () -> String? {
    override fun invoke(): String? {
        return MMKV.defaultMMKV().decodeString("userId")
    }
}
