/*
 * Shows an invite screen whose QR code encodes the share URL from ApiEndpoints with the stored
 * user ID appended, and lets the user save a screenshot of the whole window as a PNG. onCreate
 * sets up the header buttons and the save button, then calls getData to draw the code. The save
 * button requests storage write permission; only when it is granted does screenShot grab the
 * window's drawing cache and pass it to saveBitmap, and the result is reported by toast.
 */
package com.soltafen.user.ui.user

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.kt.baselib.activity.BaseActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.king.zxing.util.CodeUtils
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.startActivity

/**
 *邀请好友
 */
class RecommendFriendsActivity : BaseActivity() {

    private var inviteUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_friends)

        immersionBar.init()

        val title = findViewById<TextView>(R.id.tv_right)
        title.text = "邀请记录"
        findViewById<TextView>(R.id.tv_right).setTextColor(
            ContextCompat.getColor(this, R.color.white)
        )
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            startActivity<InviteRecordsActivity>()

        }
        findViewById<TextView>(R.id.tv_next).setOnClickListener {// 截屏获取二维码图片
            (screenShot(this@RecommendFriendsActivity))//二维码图片

        }
        getData()
    }

    // 用用户ID生成邀请二维码
    private fun getData() {
        // MMKV returns null when no userId was stored, and Kotlin string concatenation then
        // appends the text "null" to the URL.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Builds a 600-pixel QR image with the launcher icon drawn in its centre as a logo.
        val bitmap = CodeUtils.createQRCode(ApiEndpoints.getShareUserUrl() + userId, 600, BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        val img = findViewById<ImageView>(R.id.iv_qrcode)
        img.setImageBitmap(bitmap)
    }

    private fun saveBitmap(bitmap: Bitmap, filePath: String): Boolean {
        val file = File(filePath)
        try {
            val fOut = FileOutputStream(file)
            // PNG is lossless, so the quality value 100 has no effect; the returned flag is
            // whether encoding succeeded.
            val saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.flush()
            fOut.close()
            return saved
        } catch (e: IOException) {
            e.printStackTrace()
            // An IOException from opening, flushing or closing the file is reported as a failed
            // save.
            return false
        }
    }

    private fun screenShot(activity: Activity) {
        // The subscriber receives true only when the permission is granted.
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe {
                if (it) {
                    val window = activity.window
                    val view = window.decorView
                    // Enabling the cache lets drawingCache render the current decor view, so the
                    // capture includes the whole window around the QR code.
                    view.isDrawingCacheEnabled = true
                    val bitmap = view.drawingCache
                    // When no bitmap is produced, nothing is saved and no toast is shown.
                    if (null != bitmap) {
                        // Appending the current time in milliseconds gives each save a new file
                        // name, so earlier screenshots are not overwritten.
                        val path = "/sdcard/u" + System.currentTimeMillis() + ".png"
                        val saved = saveBitmap(bitmap, path)

                        val toast = Toast.makeText(this@RecommendFriendsActivity, if (saved) "屏幕截图成功!" else "屏幕截图保存失败", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    val toast = Toast.makeText(this@RecommendFriendsActivity, "没有访问设备存储权限", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
    }
}
