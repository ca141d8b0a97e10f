/*
 * Wraps Android's SpeechRecognizer for one TextView. Construction asks for RECORD_AUDIO through
 * Dexter, creates the recognizer, builds a free-form recognition intent carrying myLanguage, and
 * registers a listener. Callers then use startListening and stopListening, and call destroy when
 * finished. When speech begins, the TextView is cleared and shows a "Listening..." hint. On
 * results, the TextView gets the top hypothesis and the raw bundle goes to the listener. The
 * permission callbacks have empty bodies, so construction runs the same way whatever the answer.
 */
package com.cytelix.jaguza_agents.chats.speechrecognizer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.TextView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import java.util.Locale

/**
 * myLanguage defaults to the device locale's language tag, e.g. "en-US", and is sent as EXTRA_LANGUAGE.
 */
class CD_SpeechRecognizer(
    context: Context,
    textView: TextView,
    listener: CD_SpeechRecognizerListener,
    val myLanguage: String=Locale.getDefault().toLanguageTag()
) {
    private val TAG = "CD_SpeechRecognizer"
    /**
     * Assigned only in init, so destroy leaves this object with no working recognizer.
     */
    private var speechRecognizer: SpeechRecognizer
    private var speechRecognizerIntent: Intent

    init {
        // The permission check returns without waiting for the user to answer. The recognizer
        // below is created while the request may still be open.
        Dexter.withContext(context)
            .withPermission(Manifest.permission.RECORD_AUDIO)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {

                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {

                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {

                }
            }).check()
        Log.d(TAG, myLanguage)
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        // Built once and reused by every startListening call, so changing the language means
        // building a new CD_SpeechRecognizer.
        speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
               myLanguage
            )
        }
        speechRecognizer.setRecognitionListener(object : RecognitionListener {

            override fun onReadyForSpeech(bundle: Bundle) {
            }

            override fun onBeginningOfSpeech() {
                // Clears the previous session's text so that the hint can show while the user
                // speaks.
                textView.text = ""
                textView.setHint("Listening...")
                listener.onBeginningOfSpeech()
            }

            override fun onRmsChanged(v: Float) {

            }

            override fun onBufferReceived(bytes: ByteArray) {

            }

            override fun onEndOfSpeech() {


            }

            override fun onError(error: Int) {

            }

            override fun onResults(bundle:Bundle) {
                // Shows the best match in the TextView before the listener gets the full bundle,
                // so the listener can read the view or the bundle.
                textView.text =getRecognisedSpeech(bundle)
                listener.onResults(bundle)
            }


            override fun onPartialResults(bundle: Bundle) {

            }

            override fun onEvent(eventType: Int, bundle: Bundle) {

            }

        })
    }

    fun startListening() {
        // Each call starts a new session with the same intent, and results arrive through the
        // listener set in init.
        speechRecognizer.startListening(speechRecognizerIntent)
    }

    fun stopListening() {
        // Asks the recognizer to end the current session. Results still arrive later through
        // onResults.
        speechRecognizer.stopListening()
    }

    fun destroy() {
        // Releases the recognizer. Nothing recreates it, so this object should not be used
        // afterwards.
        speechRecognizer.destroy()
    }

    companion object {
        /**
         * Takes the first entry of the results list, the top-ranked hypothesis. For ["hello
         * world", "hello word"] it returns "hello world". It throws if the list is missing or
         * empty.
         */
        fun getRecognisedSpeech(bundle: Bundle): String {
            val data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            return data!![0]


        }
    }
}
