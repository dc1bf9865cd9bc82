/*
 * Exposes the "userId" string from default MMKV storage as a callable function.
 */
package com.soltafen.user.ui.order

import com.tencent.mmkv.MMKV

object UserIdProvider : () -> String? {

    override fun invoke(): String? = getUserId()

    fun getUserId(): String? {
        return MMKV.defaultMMKV().decodeString("userId")
    }
}
