// Stand-in for ImagePicker (com.github.dhaval2404.imagepicker): a plain gallery (ACTION_PICK, image/*) or camera
// (ACTION_IMAGE_CAPTURE) Intent carrying the limits as extras; the device's own apps answer it.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore

/**
 * Crop, size and dimension limits only ride along as extras here; unlike the library, which crops
 * and compresses the picked image, nothing applies them.
 */
class ImagePicker {
    companion object {
        const val RESULT_ERROR = 64
        const val EXTRA_ERROR = "extra.error"

        fun with(activity: Activity) = Builder(activity)

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"
    }

    class Builder(private val activity: Activity) {
        private var camera = false
        private var crop = false
        private var maxSizeKb = 0L
        private var maxWidth = 0
        private var maxHeight = 0

        fun compress(maxSize: Int) = apply { maxSizeKb = maxSize.toLong() }
        fun crop() = apply { crop = true }
        fun galleryOnly() = apply { camera = false }
        fun cameraOnly() = apply { camera = true }
        fun maxResultSize(width: Int, height: Int) = apply { maxWidth = width; maxHeight = height }

        fun createIntent(onResult: (Intent) -> Unit) {
            val intent = if (camera) Intent(MediaStore.ACTION_IMAGE_CAPTURE) else Intent(Intent.ACTION_PICK).setType("image/*")
            onResult(intent.putExtra("extra.crop", crop)
                    .putExtra("extra.image_max_size", maxSizeKb)
                    .putExtra("extra.max_width", maxWidth)
                    .putExtra("extra.max_height", maxHeight))
        }
    }
}
