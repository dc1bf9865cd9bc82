/*
 * Refreshes the signed-in user's stored profile from the server. loadUser reads the stored user
 * id, cancels any earlier request through release, and posts "user/detail"; a successful answer is
 * written back with saveLoginInfo, and errors are not toasted. One shared instance is reached
 * through getInstance.
 */
package com.soltafen.user.manager

import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.models.User
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.saveLoginInfo
import com.soltafen.user.response.toRequestBody
import com.tencent.mmkv.MMKV
import io.reactivex.disposables.Disposable

/**
 * The signed-in user's profile: loaded from the server into the stored login info (saveLoginInfo).
 */
class UserManager private constructor() {

    private var request: Disposable? = null

    /** Fetches the detail of the stored "userId"; nothing when no one is signed in. */
    fun loadUser() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        // Disposing the earlier request first means only the newest answer is saved, so two
        // overlapping loads cannot write out of order.
        release()
        request = ApiEndpoints.apiService.post("user/detail", mapOf("id" to userId).toRequestBody()).applySchedulers()
            .subscribeWith(object : RespSubscriber<User>(null) {
                override fun onSuccess(data: User?, msg: String?) {
                    // A null data leaves storage untouched; saveLoginInfo overwrites token and
                    // randomKey only when the answer carries a token.
                    data?.saveLoginInfo()
                }

                override fun showToast(): Boolean = false
            })
    }

    /** Loads again, e.g. after a sign-in changed the user. */
    fun reload() {
        loadUser()
    }

    /** Drops a request still under way. */
    fun release() {
        request?.dispose()
        request = null
    }

    companion object {
        private val instance = UserManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
