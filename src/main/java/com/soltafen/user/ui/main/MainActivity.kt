/*
 * Builds the home screen: it wires the menu entries, puts MainFragment into the container and
 * fires three independent network requests (banner list, app version, user detail) whose nested
 * subscriber classes handle the results. The fragment is added under the tag "main", and onResume
 * and onBackPressed look it up by that tag to read its isBackMode flag and show or hide the bottom
 * bar. User-dependent work is skipped when MMKV holds no "userId". The version subscriber calls
 * back into checkUpdate, which starts an APK download only for a version code above 2001.
 */
package com.soltafen.user.ui.main

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optInt
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.BaseView
import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.listener.OnButtonClickListener
import com.azhon.appupdate.manager.DownloadManager
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.BannerFragment
import com.soltafen.user.fragments.MainFragment
import com.soltafen.user.manager.UserManager
import com.soltafen.user.models.Banner
import com.soltafen.user.models.User
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

/**
 * Host activity for the home page; its private helpers are reached by the nested subscribers
 * through the activity reference they hold.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        immersionBar.init()
        setImmersive(true)

        // Menu entries 1, 3, 4 and 5 all open TipsActivity, passing the entry's own label text as
        // "title"; entry 2 launches the mini program instead.
        tv_home_menu1.setOnClickListener {
            startActivity<TipsActivity>("title" to tv_home_menu1.text)
        }
        //跳转到小程序
        tv_home_menu2.setOnClickListener {
            gotoMiniApp()
        }
        tv_home_menu3.setOnClickListener {
            startActivity<TipsActivity>("title" to tv_home_menu3.text)
        }
        tv_home_menu4.setOnClickListener {
            startActivity<TipsActivity>("title" to tv_home_menu4.text)
        }
        tv_home_menu5.setOnClickListener {
            startActivity<TipsActivity>("title" to tv_home_menu5.text)
        }

        //主页内容
        val mainFragment = MainFragment()
        mainFragment.setUserVisibleHint(true)
        // The "main" tag must match the lookups in onResume and onBackPressed, or both stop
        // recognising the fragment.
        supportFragmentManager.beginTransaction().replace(R.id.container, mainFragment, "main").commit()

        // The user is loaded only when a stored userId exists; a null or empty value means nobody
        // is logged in.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (!userId.isNullOrEmpty()) {
            UserManager.getInstance().loadUser()
        }
        //获取数据
        getBanner()
        // These requests run independently, so the banner dialog, update check and profile caching
        // can finish in any order.
        getAppVersion()
        //拉取用户信息
        getData()
    }

    /**
     * Posts the stored userId as "id" and lets UserDetailSubscriber cache the returned profile;
     * returns at once without a request when no userId is stored.
     */
    private fun getData() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        val params = mapOf("id" to userId)
        val flowable = ApiEndpoints.apiService.post("base/bizUser/detail", params.toRequestBody())
        flowable.applySchedulers().subscribe(UserDetailSubscriber(true, this, this))
    }

    private fun getAppVersion() {
        // Fixed request parameters; the response is a JsonObject read by checkUpdate.
        val params = mapOf("appType" to "1", "busType" to "0")
        val flowable = ApiEndpoints.apiService.post("base/bizCommon/getAppVersion", params.toRequestBody())
        flowable.applySchedulers().subscribe(AppVersionSubscriber(true, this, this, this))
    }

    object UpdateClickListener : OnButtonClickListener {
        override fun onButtonClick(id: Int) {
        }

    }

    /**
     * Compares the server's version code with the threshold. For example, a code of 2001 returns
     * here, while 2002 builds the configuration and starts the download. "forceUpdate" equal to 1
     * makes the upgrade forced; any other value leaves it optional.
     */
    private fun checkUpdate(update: JsonObject) {

        //code 大于 2001 时才需要更新
        val code = update.optInt("code")
        if (code <= 2001) {
            return
        }

        val configuration = UpdateConfiguration().setEnableLog(true).setJumpInstallPage(true).setDialogButtonTextColor(-1)
                .setShowNotification(true).setShowBgdToast(true).setForcedUpgrade(update.optInt("forceUpdate") == 1).setButtonClickListener(UpdateClickListener)
        // The download manager gets the server's "appPath" as the APK source, plus its "code" and
        // "version", so the update prompt reflects the server's values.
        DownloadManager.getInstance(this).setApkName("xc_ylyx_user.apk")
                .setApkUrl(update.optString("appPath"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setShowNewerToast(false)
                .setConfiguration(configuration)
                .setApkVersionCode(update.optInt("code"))
                .setApkVersionName(update.optString("version"))
                .download()
    }

    private fun getBanner() {
        // Banner request takes no body; the list is handed to BannerSubscriber.
        val flowable = ApiEndpoints.apiService.post("base/bizCommon/bannerList")
        flowable.applySchedulers().subscribe(BannerSubscriber(true, this, this, this))
    }

    /**
     * Coming back to the screen restores the bottom bar, except while the fragment is in back
     * mode, where it stays as the fragment set it.
     */
    override fun onResume() {
        super.onResume()
        // The bottom bar shows unless the home is in trip mode.
        val mainFragment = supportFragmentManager.findFragmentByTag("main")
        if (mainFragment is MainFragment) {
            if (!mainFragment.isBackMode) {
                showActivity(true)
            }
        }
    }

    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private var mExitTime: Long = 0
    override fun onBackPressed() {
        val mainFragment = supportFragmentManager.findFragmentByTag("main")
        if (mainFragment is MainFragment) {
            // In trip mode back returns the home to address selection.
            if (mainFragment.isBackMode) {
                //显示底部按钮
                showActivity(true)
                mainFragment.onBackPressed()
                return
            }
        }
        // A second press within two seconds exits. For example, a press at 10000 ms stores 10000;
        // one at 11500 ms (gap 1500) calls super, while one at 12500 ms (gap 2500) shows the toast
        // again and stores 12500.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            val toast = Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT)
            toast.show()
            mExitTime = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Any exception from release is swallowed so super.onDestroy still runs.
        try {
            UserManager.getInstance().release()
        } catch (ignored: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Toggles the whole bottom bar; callers pass true to show it and false to hide it.
     */
    fun showActivity(isShow: Boolean) {
        //控件整体展示
        if (isShow) {
            ll_home_bottom.visible()
        } else {
            ll_home_bottom.gone()
        }
    }

    private fun gotoMiniApp() {
        // The same app id is used to create and register the API before the request is sent.
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        api.registerApp("YOUR_WX_APP_ID")
        val req = WXLaunchMiniProgram.Req()
        req.userName = "YOUR_MINI_PROGRAM_ID"
        //不携带任何参数
        req.path = "pages/tabbar/home/home"

        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE// 可选打开 开发版，体验版和正式版
        api.sendReq(req)
    }

    /**
     * Forwards a non-null version object to the activity's checkUpdate; null data does nothing.
     * showToast simply reports the flag given at construction.
     */
    class AppVersionSubscriber(private val showToast: Boolean,
                               private val iBaseView: BaseView?,
                               presenter: BaseView?,
                               private val activity: MainActivity) : RespSubscriber<JsonObject>(presenter) {
        override fun showToast(): Boolean {
            return showToast
        }
        override fun onSuccess(data: JsonObject?, msg: String?) {
            data?.let { activity.checkUpdate(it) }
        }
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class BannerSubscriber(private val showToast: Boolean,
                           private val iBaseView: BaseView?,
                           presenter: BaseView?,
                           private val activity: MainActivity) : RespSubscriber<ArrayList<Banner>>(presenter) {
        override fun showToast(): Boolean {
            return showToast
        }

        /**
         * The banner dialog appears only for a non-null, non-empty list, which is passed to the
         * fragment under "data" and shown with the tag "banner".
         */
        override fun onSuccess(data: ArrayList<Banner>?, msg: String?) {
            val banners = data
            if (banners != null && banners.size > 0) {
                val fragment = BannerFragment()
                fragment.withArguments("data" to banners)
                fragment.show(activity.supportFragmentManager,"banner")
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * Caches the fetched profile fields in the default MMKV store under fixed keys so other
     * screens can read them without a request; null data writes nothing.
     */
    class UserDetailSubscriber(private val showToast: Boolean,
                               private val iBaseView: BaseView?,
                               presenter: BaseView?) : RespSubscriber<User>(presenter) {
        override fun showToast(): Boolean {
            return showToast
        }

        override fun onSuccess(data: User?, msg: String?) {
            data?.run {
                MMKV.defaultMMKV().encode("easeMobAccount", easemobId)
                MMKV.defaultMMKV().encode("easeMobPWD", easemobPwd)
                MMKV.defaultMMKV().encode("userPhone", phone)
                MMKV.defaultMMKV().encode("userPhoneArea", areaNo)
                MMKV.defaultMMKV().encode("userHead", avatar)
                MMKV.defaultMMKV().encode("userNick", nickName)
                MMKV.defaultMMKV().encode("realName", realName)
                MMKV.defaultMMKV().encode("idCard", idCard)
                MMKV.defaultMMKV().encode("wx_openId", openId)
                // A null openSecretPhone is stored as 1.
                MMKV.defaultMMKV().encode("openSecretPhone", openSecretPhone ?: 1) //是否开启隐私保护
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
