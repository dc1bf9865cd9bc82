/*
 * Shows a non-cancelable notice on the last tracked activity when the session is ended by a
 * sign-in elsewhere. Because the class is a (Context) -> Unit, the shared instance can be passed
 * wherever a context callback is expected, and invoke only forwards to showKickOutDialog.
 * Confirming closes the activity stack through BaseActivity, then opens MainActivity from that
 * same activity.
 */
package com.soltafen.user.application

import android.content.Context
import androidx.fragment.app.FragmentActivity
import cn.kt.baselib.activity.BaseActivity
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.ui.MainActivity
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.withArguments

class SingleLoginGuard: (Context) -> Unit {
    companion object {
        val instance = SingleLoginGuard()
    }

    override fun invoke(context: Context) {
        showKickOutDialog(context)
    }

    // Tells the user on the topmost activity that the account was signed in elsewhere.
    fun showKickOutDialog(context: Context) {
        // With no tracked activities, nothing is shown.
        if (CApplication.activities.isNotEmpty()) {
            val activity = CApplication.activities[CApplication.activities.size - 1]
            val dialog = ConfirmDialogFragment()
            dialog.withArguments(
                "cancelable" to false,
                "msg" to "您的账号在其他设备登录，如不是本人操作，请尽快修改密码！已自动退出登录",
                "hideLeft" to true
            )
            dialog.setCallback { i, _ ->
                if (i == 1) {
                    if (activity is BaseActivity) {
                        activity.closeAll()
                    }
                    AnkoInternals.internalStartActivity(activity, MainActivity::class.java, arrayOf())
                }
            }
            // Only a FragmentActivity has a fragment manager to host the dialog, so for any other
            // activity nothing appears.
            if (activity is FragmentActivity) {
                dialog.show(activity.supportFragmentManager, "cd")
            }
        }
    }
}
