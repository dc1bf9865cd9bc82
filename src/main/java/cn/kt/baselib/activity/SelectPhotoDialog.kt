/*
 * Lets the user get one photo as a JPEG file in the app's cache, either from a camera app or from
 * the gallery, and hands its absolute path back to the starting activity. A tap on a row goes
 * through start, which first checks that some app can take the intent. onActivityResult then
 * writes the photo to a new cache file, with compress for a camera bitmap or with copy for a
 * gallery content Uri. It finishes with RESULT_OK only when that write worked.
 */
package cn.kt.baselib.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.kt.baselib.R
import java.io.File
import java.io.FileOutputStream

/**
 * A bottom sheet (dialog-themed activity) to take a photo or pick one from the gallery. The result
 * carries the local file path of the photo under [PHOTO_PATH].
 */
class SelectPhotoDialog : AppCompatActivity() {
    companion object {
        const val PHOTO_PATH = "photo_path"
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_ALBUM = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_dialog_select_photo)
        // Full width and content height, pinned to the bottom, so the dialog-themed window sits
        // like a sheet at the foot of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        findViewById<TextView>(R.id.base_tv_camera)!!.setOnClickListener {
            start(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
        }
        findViewById<TextView>(R.id.base_tv_album)!!.setOnClickListener {
            start(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM)
        }
        findViewById<TextView>(R.id.base_tv_cancel)!!.setOnClickListener { finish() }
    }

    private fun start(intent: Intent, requestCode: Int) {
        // When no app can handle the intent, a toast is shown, nothing is launched and the sheet
        // stays open.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "没有可用的应用", Toast.LENGTH_SHORT).show()
            return
        }
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result without an Intent, sets no result and leaves the sheet
        // open.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // The millisecond timestamp gives each result its own file name; earlier files in cacheDir
        // are left where they are.
        val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        val saved = when (requestCode) {
            // Only a Bitmap found in the "data" extra is used. It is written as JPEG at quality
            // 90, and the Boolean that compress returns becomes saved.
            REQUEST_CAMERA -> (data.extras?.get("data") as? Bitmap)?.let { bitmap ->
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            } ?: false
            REQUEST_ALBUM -> data.data?.let { copy(it, file) } ?: false
            else -> false
        }
        // When nothing was saved, no result is set and the sheet stays open for another try.
        if (saved) {
            setResult(Activity.RESULT_OK, Intent().putExtra(PHOTO_PATH, file.absolutePath))
            finish()
        }
    }

    /** Copies the picked image into the app's cache, so callers get a plain file path. */
    private fun copy(uri: Uri, file: File): Boolean {
        // A null stream from the resolver gives false, so no result is returned for that pick.
        val input = contentResolver.openInputStream(uri) ?: return false
        input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
        return true
    }
}
