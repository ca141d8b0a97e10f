/*
 * Lets the user pick one chat attachment and previews it inside a host view group. Each clickable
 * source (gallery image, camera image, document, recorded video, gallery video, recorded audio)
 * ends its success path by storing a File in the shared file property and calling showFile.
 * showFile picks a text, image or video preview from the MIME type guessed from the file
 * extension, then shows the viewer card and hides the picker card. showFilePicker toggles the
 * picker, and removeFile clears the attachment. The object must be built while the activity is
 * still being set up, because its image launcher is registered during construction.
 */
package com.cytelix.jaguza_agents.chats

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import com.cytelix.jaguza_agents.R
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.florent37.inlineactivityresult.InlineActivityResult
import com.github.florent37.inlineactivityresult.callbacks.ActivityResultListener
import com.github.florent37.inlineactivityresult.kotlin.startForResult
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.halilibo.bvpkotlin.BetterVideoPlayer
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.makeramen.roundedimageview.RoundedImageView
import com.nbsp.materialfilepicker.MaterialFilePicker
import com.squareup.picasso.Picasso
import java.io.File
import java.util.regex.Pattern
import net.alhazmy13.mediarecorderdialog.MediaRecorderDialog
import net.alhazmy13.mediarecorderdialog.OnSaveButtonClickListener
import org.apache.commons.io.FilenameUtils

/**
 * Views are looked up by ID in container on every use, so container must hold every ID used here,
 * or the typed calls on the looked-up views fail with a null view.
 */
class AttachmentImplementation(
        val context: AppCompatActivity,
        val container: ViewGroup
) {

    /**
     * The single current attachment, shared by all sources; each success overwrites it, and null
     * means nothing is attached, which decides whether the viewer card gets hidden.
     */
    var file: File? = null

    /**
     * Registered as a property initializer, so it runs during construction; AndroidX throws if
     * registration happens once the activity is already started.
     */
    private val startForImageResult =
            context.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                val resultCode = result.resultCode
                val data = result.data
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A RESULT_OK result that carries no URI makes this assertion throw.
                        val fileUri = data?.data!!
//                        You can get File object from intent
                        file = File(fileUri.path ?: fileUri.toString())
                        showFile()
                    }

                    // ImagePicker reports its own failures with this separate code, and getError
                    // reads the message out of the result intent.
                    ImagePicker.RESULT_ERROR -> {
                        Toast.makeText(context, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // Any other code, including a plain cancel, lands here.
                        Toast.makeText(context, "Task Cancelled", Toast.LENGTH_SHORT).show()
                    }
                }
            }

    init {


        /*FOR PICTURE - IMAGE PICKER*/
        container.findViewById<LinearLayout>(R.id.container_photo).setOnClickListener {
            // compress(1024) caps the size in kilobytes and maxResultSize caps both dimensions at
            // 1080; the camera source below differs only in cameraOnly, and both feed the same
            // launcher.
            ImagePicker.with(context)
                    .compress(1024) //Final image size will be less than 1 MB(Optional)
                    .crop()    //Crop image(Optional)
                    .galleryOnly()
                    .maxResultSize(1080, 1080)
                    .createIntent { intent ->
                        startForImageResult.launch(intent)
                    }

        }
        /*FOR PHOTO TAKEN - IMAGE PICKER*/
        container.findViewById<LinearLayout>(R.id.container_photo_record).setOnClickListener {
            ImagePicker.with(context)
                    .compress(1024) //Final image size will be less than 1 MB(Optional)
                    .crop()    //Crop image(Optional)
                    .cameraOnly()
                    .maxResultSize(1080, 1080)
                    .createIntent { intent ->
                        startForImageResult.launch(intent)
                    }
        }



        container.findViewById<LinearLayout>(R.id.container_document).setOnClickListener {
            // The pattern has no case-insensitive flag, so only lower-case .pdf, .doc, .docx and
            // .txt names are offered; for example, "NOTES.PDF" is filtered out.
            val intent = MaterialFilePicker()
                    .withActivity(context)
                    .withCloseMenu(true)
                    .withFilter(Pattern.compile(".*\\.(pdf|doc|docx|txt)$"))
                    .getIntent()
            // The picker returns the chosen absolute path in the "result_file_path" extra; when
            // that extra is null, file and the preview stay unchanged.
            context.startForResult(intent) {
                val path = it.data!!.getStringExtra("result_file_path")
                if (path != null) {
                    file = File(path)
                    showFile()
                }
            }
        }

        /*FOR VIDEO TAKEN*/
        container.findViewById<LinearLayout>(R.id.container_video_record).setOnClickListener {
            // Video capture starts only after CAMERA permission is granted; the denial and
            // rationale callbacks are empty, so the user gets no feedback in those cases.
            Dexter.withContext(context)
                    .withPermission(android.Manifest.permission.CAMERA)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                            InlineActivityResult.startForResult(context, Intent(
                                    MediaStore.ACTION_VIDEO_CAPTURE
                            ), object : ActivityResultListener {
                                override fun onSuccess(result: com.github.florent37.inlineactivityresult.Result?) {
                                    val data: Intent = result?.data!!
                                    val videoUri: Uri? = data.data
                                    if (videoUri != null) {
                                        // Get file
                                        val path = getPath(videoUri)
                                        file = File(path!!)
                                        showFile()
                                    }
                                }

                                override fun onFailed(result: com.github.florent37.inlineactivityresult.Result?) {}
                            })
                        }

                        override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

                        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {}

                    }).check()
        }

        /*FOR VIDEO FROM GALLERY*/
        container.findViewById<LinearLayout>(R.id.container_video).setOnClickListener {
            // Opens the system video chooser over external media; the picked URI goes through the
            // same getPath lookup as a captured video.
            InlineActivityResult.startForResult(context, Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ),
                    object : ActivityResultListener {
                        override fun onSuccess(result: com.github.florent37.inlineactivityresult.Result?) {
                            val data: Intent? = result?.data
                            val selectedVideoUri: Uri? = data?.data
                            if (selectedVideoUri != null) {
                                // Get file
                                val path = getPath(selectedVideoUri)
                                file = File(path!!)
                                showFile()
                            }
                        }

                        override fun onFailed(result: com.github.florent37.inlineactivityresult.Result?) {

                        }
                    })
        }

        /*FOR AUDIO RECORDING*/
        container.findViewById<LinearLayout>(R.id.container_audio_record).setOnClickListener {
            // The dialog records MPEG-4 audio encoded with AAC and passes back the saved file path
            // on save; a failed recording is ignored.
            MediaRecorderDialog.Builder(context)
                    .setOutputFormat(MediaRecorderDialog.OutputFormat.MPEG_4)
                    .setAudioEncoder(MediaRecorderDialog.AudioEncoder.AAC)
                    .setTitle("Audio Recorder")
                    .setMessage("Press button to start.")
                    .setOnSaveButtonClickListener(object : OnSaveButtonClickListener {
                        override fun onSucceed(path: String) {
                            file = File(path)
                            showFile()
                        }

                        override fun onFailure() {}
                    }).show()
        }

        /*FILE REMOVAL*/
        container.findViewById<MaterialButton>(R.id.btn_remove_file).setOnClickListener { removeFile() }

        // Auto-play is set here, so a video starts as soon as showFile gives the player a source.
        container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).setAutoPlay(true)
        // file is still null here, so the picker card and the viewer card both start hidden.
        hideFilePickerScreen()


    }

    /*FILE DISPLAY OF SUPPORTED MIME TYPE*/

    internal fun showFile() {
        // FilenameUtils.getName drops the directories; for example, "/storage/x/clip.mp4" becomes
        // "clip.mp4", and the MIME type is guessed from that name alone.
        val filename = FilenameUtils.getName(file?.path)
        // A type other than image or video (a document, or none) shows only the file name text.
        // The image and video views stay hidden.
        if (getMimeType(filename)?.matches(Regex("(image|video)/.*")) != true) {
            container.findViewById<RoundedImageView>(R.id.files_viewer_picture).visibility = View.GONE
            container.findViewById<TextView>(R.id.files_viewer_text).visibility = View.VISIBLE
            container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).visibility = View.GONE
        } else if (getMimeType(filename)!!.startsWith("image")) {
            container.findViewById<TextView>(R.id.files_viewer_text).visibility = View.GONE
            container.findViewById<RoundedImageView>(R.id.files_viewer_picture).visibility = View.VISIBLE
            container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).visibility = View.GONE
            // fit() waits until the image view is laid out and scales the picture to its bounds,
            // and centerCrop fills that box.
            Picasso.get().load(file!!).centerCrop().fit().into(container.findViewById<RoundedImageView>(R.id.files_viewer_picture))
        } else if (getMimeType(filename)!!.startsWith("video")) {
            container.findViewById<TextView>(R.id.files_viewer_text).visibility = View.GONE
            container.findViewById<RoundedImageView>(R.id.files_viewer_picture).visibility = View.GONE
            container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).visibility = View.VISIBLE
            try {
                // Resetting first releases any earlier video before the new source loads; if
                // either call throws, the player is hidden and only a toast is shown.
                container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).reset()
                container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).setSource(Uri.fromFile(file))
            } catch (e: Exception) {
                Toast.makeText(context, "Cannot Play Video", Toast.LENGTH_SHORT).show()
                container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).visibility = View.GONE
            }
        }
        Log.d(AttachmentImplementation::class.toString(), "showFile: ${getMimeType(filename)}")
        // Must run before the visibility changes below so that they animate.
        TransitionManager.beginDelayedTransition(container)
        container.findViewById<MaterialCardView>(R.id.files_viewer_container).visibility = View.VISIBLE
        // The name is set in every branch but is visible only when the type is neither image nor video.
        container.findViewById<TextView>(R.id.files_viewer_text).text = filename
        container.findViewById<MaterialCardView>(R.id.files_picker_container).visibility = View.GONE
    }

    /*RETRIEVE FILE PATH FROM URI*/

    internal fun getPath(uri: Uri): String? {
        // The DATA column holds the file's absolute path on storage; the video column name is used
        // for both captured and picked videos.
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        return if (cursor != null) {
            val column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            // Only the first row is read; the return value of moveToFirst is not checked.
            cursor.moveToFirst()
            // also closes the cursor after the string has been read, so the value is returned and
            // the cursor is still released.
            cursor.getString(column_index).also { cursor.close() }
        } else null
    }

    /**
     * Flips the picker card between visible and gone; for example, when it is visible it becomes
     * gone. The viewer card is hidden only when no file is attached, so an existing preview stays
     * next to the picker.
     */
    fun showFilePicker() {
        TransitionManager.beginDelayedTransition(container)
        if (file == null) container.findViewById<MaterialCardView>(R.id.files_viewer_container).visibility = View.GONE
        container.findViewById<MaterialCardView>(R.id.files_picker_container).visibility = if (container.findViewById<MaterialCardView>(R.id.files_picker_container).visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * Clears the attachment first, so hideFilePickerScreen sees null and hides the viewer card
     * too; a playing video is stopped so it does not keep running hidden.
     */
    fun removeFile() {
        file = null
        if (container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).isPlaying) container.findViewById<BetterVideoPlayer>(R.id.files_viewer_video).stop()
        hideFilePickerScreen()
    }

    /**
     * Always hides the picker card; the viewer card is hidden only when no file is attached, so
     * calling this after a selection keeps the preview on screen.
     */
    private fun hideFilePickerScreen() {
        TransitionManager.beginDelayedTransition(container)
        if (file == null) container.findViewById<MaterialCardView>(R.id.files_viewer_container).visibility = View.GONE
        container.findViewById<MaterialCardView>(R.id.files_picker_container).visibility = View.GONE
    }

    /**
     * Returns null when the name has no extension the platform map knows; showFile then treats the
     * file as a document and shows only its name.
     */
    fun getMimeType(url: String?): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }
}
