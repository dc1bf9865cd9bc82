/*
 * ID card photo upload. Each image view opens SelectPhotoDialog with its own request code (0
 * front, 1 back), and the returned path is kept and previewed. Submit requires both paths, uploads
 * front and back one after the other, and returns both URLs with RESULT_OK. Any failure keeps the
 * screen open with a toast.
 */
package com.soltafen.user.ui.user.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.FileUtil
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_upload_picture.*
import org.jetbrains.anko.startActivityForResult

/**
 * Takes the two ID card photos, uploads them and returns their addresses as "frontUrl" and "backUrl".
 */
class UploadPictureActivity : TitleActivity() {
    /**
     * Local file paths from SelectPhotoDialog; an empty string means that side has not been chosen
     * yet.
     */
    private var frontImage = ""
    private var backImage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_picture)
        setTitle("上传身份证")
        iv_front.setOnClickListener { startActivityForResult<SelectPhotoDialog>(0) }
        iv_back.setOnClickListener { startActivityForResult<SelectPhotoDialog>(1) }
        tv_submit.setOnClickListener { upload() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without a path, such as a cancelled pick, is ignored before the result code is
        // even checked.
        val path = data?.getStringExtra(SelectPhotoDialog.PHOTO_PATH) ?: return
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 0) {
            frontImage = path
            // Choosing again replaces both the stored path and the preview.
            iv_front.setImageBitmap(BitmapFactory.decodeFile(path))
        } else if (requestCode == 1) {
            backImage = path
            iv_back.setImageBitmap(BitmapFactory.decodeFile(path))
        }
    }

    private fun upload() {
        if (frontImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show()
            return
        }
        if (backImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证背面照片", Toast.LENGTH_SHORT).show()
            return
        }
        // Not cancellable, so the dialog stays until one of the two callbacks dismisses it.
        showDialog(canCancel = false)
        // flatMap starts the back upload only after the front one succeeds and pairs the two
        // results, so it.first is the front URL and it.second the back. addTo ties the
        // subscription to this activity.
        ApiEndpoints.uploadFile(this, FileUtil.toFile(frontImage))
            .flatMap { front -> ApiEndpoints.uploadFile(this, FileUtil.toFile(backImage)).map { front to it } }
            .applySchedulers()
            .subscribe({
                dismissDialog()
                setResult(Activity.RESULT_OK, Intent().putExtra("frontUrl", it.first).putExtra("backUrl", it.second))
                finish()
            }, {
                dismissDialog()
                Toast.makeText(this, "上传失败，请重试", Toast.LENGTH_SHORT).show()
            }).addTo(this)
    }
}
