/*
 * Hosts the main screen. On first run it opens the guide and closes; otherwise it places one
 * MainFragment, asks for location permission and starts location once allowed, starts the
 * NettyClient, shows banners and the privacy dialog, and refreshes the stored user profile. The
 * two network results arrive in nested RespSubscriber classes: one copies the user into the
 * default MMKV store, the other opens a BannerFragment. Back presses go to MainFragment while it
 * is in back mode; otherwise two presses within 2000 ms exit, and onDestroy stops the NettyClient.
 */
package com.soltafen.user.ui

import android.Manifest
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import cn.zmyf.netty.NettyClient
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import com.soltafen.user.application.CApplication
import com.soltafen.user.dialog.BannerFragment
import com.soltafen.user.dialog.LegalPolicyDialog
import com.soltafen.user.fragments.MainFragment
import com.soltafen.user.models.Banner
import com.soltafen.user.models.User
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.Const
import com.soltafen.user.response.checkPermissionByOps
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.addTo

class MainActivity : BaseActivity() {

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always toast, since the current time is far more than 2000.
     */
    private var lastExitTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first run shows the guide, whose last page leads back here.
        if (MMKV.defaultMMKV().decodeBool(Const.IS_FIRST, true)) {
            startActivity<GuideActivity>()
            finish()
            // Returning here skips all setup below, so on first run no permission request, socket
            // or network call starts.
            return
        }
        setContentView(R.layout.activity_main)
        immersionBar.init()
        setStatusBarDarkIcon(true)
        // RxPermissions emits one Boolean for the pair, true only when both permissions are
        // granted.
        val disposable = RxPermissions(this).request(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
            .subscribe(object : Consumer<Any> {
                override fun accept(value: Any) {
                    onPermissionResult(value as Boolean)
                }

                private fun onPermissionResult(allow: Boolean) {
                    if (allow) {
                        // A granted request must also pass checkPermissionByOps for fine location
                        // before startLocation runs; if it fails only a toast appears. A denied
                        // request does nothing at all.
                        if (this@MainActivity.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (application is CApplication) {
                                (application as CApplication).startLocation()
                            }
                        } else {
                            val toast = Toast.makeText(this@MainActivity, "请先开启定位权限", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            })
        disposable.addTo(this)
        val mainFragment = MainFragment()
        mainFragment.setUserVisibleHint(true)

        // The "main" tag is how onBackPressed finds this fragment again.
        supportFragmentManager.beginTransaction().replace(R.id.container, mainFragment, "main")
            .commit()
        NettyClient.getInstance().start()
        loadBanners()
        showPrivacyPolicy()

        val user = MMKV.defaultMMKV().decodeString("userId")
        // loadUserDetail repeats this check, so it also returns early when called with no stored
        // userId.
        if (!user.isNullOrEmpty()) {
            loadUserDetail()
        }
    }

    private fun loadUserDetail() {
        val user = MMKV.defaultMMKV().decodeString("userId")
        if (user.isNullOrEmpty()) {
            return
        }
        // The body carries only the stored id, under the key "id".
        val params = mapOf("id" to user)
        ApiEndpoints.apiService.post("user/detail", params.toRequestBody()).applySchedulers()
            .subscribe(UserDetailSubscriber(true, this))
    }

    class UserDetailSubscriber(private val toast: Boolean, baseView: BaseView)
        : RespSubscriber<User>(baseView) {
        /**
         * A null user leaves every stored value unchanged. openSecretPhone is stored as 1 when the
         * response has none.
         */
        override fun onSuccess(resp: User?, msg: String?) {
            val user = resp
            if (user != null) {
                MMKV.defaultMMKV().encode("easeMobAccount", user.easemobId)
                MMKV.defaultMMKV().encode("easeMobPWD", user.easemobPwd)
                MMKV.defaultMMKV().encode("userPhone", user.phone)
                MMKV.defaultMMKV().encode("userPhoneArea", user.areaNo)
                MMKV.defaultMMKV().encode("userHead", user.avatar)
                MMKV.defaultMMKV().encode("userNick", user.nickName)
                MMKV.defaultMMKV().encode("realName", user.realName)
                MMKV.defaultMMKV().encode("idCard", user.idCard)
                MMKV.defaultMMKV().encode("wx_openId", user.openId)
                MMKV.defaultMMKV().encode("openSecretPhone", user.openSecretPhone ?: 1)
            }
        }

        override fun showToast(): Boolean {
            return toast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    private fun showPrivacyPolicy() {
        // The dialog is shown on every launch until this flag reads true.
        val privacyPolicies = MMKV.defaultMMKV().decodeBool("privacyPolicies", false)
        if (!privacyPolicies) {
            LegalPolicyDialog().show(supportFragmentManager, "lpapp")
        }
    }

    private fun loadBanners() {
        ApiEndpoints.apiService.post("home/bannerList").applySchedulers()
            .subscribe(BannerSubscriber(true, this, this))

    }

    /**
     * The activity is kept only to reach its supportFragmentManager for the dialog.
     */
    class BannerSubscriber(private val toast: Boolean, baseView: BaseView, val mainActivity: MainActivity) : RespSubscriber<ArrayList<Banner>>(baseView) {
        override fun onSuccess(resp: ArrayList<Banner>?, msg: String?) {
            val datas = resp
            // A null or empty list opens no dialog.
            if (datas != null && datas.size > 0) {
                val fragment = BannerFragment()
                fragment.withArguments("data" to datas)
                fragment.show(mainActivity.supportFragmentManager, "banner")
            }
        }

        override fun showToast(): Boolean {
            return toast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    override fun onBackPressed() {
        val main = supportFragmentManager.findFragmentByTag("main")
        if (main != null && main is MainFragment) {
            // While back mode is on, the fragment handles the press and lastExitTime is not
            // touched.
            if (main.isBackMode) {
                main.onBackPressed()
                return
            }
        }
        // 判断当前系统时间与点击退出按钮时的系统时间之差是否大于2000ms(2s)
        if (System.currentTimeMillis() - this.lastExitTime > 2000) {
            val toast = Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT)
            toast.show()
            // Example: toast at time t; a press at t+1500 gives 1500, not over 2000, and exits; a
            // press at t+2500 toasts again and resets the time.
            this.lastExitTime = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Errors from stop are ignored so super.onDestroy still runs. This also runs after the
        // first-run path, where start was never called.
        try {
            NettyClient.getInstance().stop()
        } catch (e: Exception) {

        }
        super.onDestroy()
    }
}
