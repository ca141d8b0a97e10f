/*
 * Sends text to a public translation service over HTTP and reports the result to a listener while
 * a progress bar is shown. translateText shows the bar and calls onStarted, then sends a GET
 * request through AndroidNetworking, which must already be initialized. The answer arrives on a
 * callback that hides the bar in both outcomes.
 */
package com.cytelix.speechtotext.speechrecognizer

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Translates through MyMemory (no key needed). The translation replaces the EditText's text; on a
 * failed request the text stays.
 */
class CD_TextTranslator(
    val context: Context,
    val listener: CD_TextTranslatorListener,
    val editText: EditText,
    val progressBar: ProgressBar
) {
    fun translateText(fromKey: String, toKey: String, text: String) {
        progressBar.visibility = View.VISIBLE
        listener.onStarted()
        // appendQueryParameter encodes the text and the language pair, so spaces and the '|'
        // survive; from "en" to "fr" the pair is "en|fr".
        val url = Uri.parse("https://api.mymemory.translated.net/get").buildUpon()
            .appendQueryParameter("q", text)
            .appendQueryParameter("langpair", "$fromKey|$toKey")
            .build().toString()
        AndroidNetworking.get(url).build().getAsString(object : StringRequestListener {
            override fun onResponse(response: String) {
                progressBar.visibility = View.GONE
                try {
                    // The result is read from responseData.translatedText, and only a successful
                    // read changes the EditText.
                    val translated = JSONObject(response).getJSONObject("responseData").getString("translatedText")
                    editText.setText(translated)
                    listener.onSuccess(translated)
                } catch (e: JSONException) {
                    listener.onError(Error(e))
                }
            }

            override fun onError(anError: ANError) {
                progressBar.visibility = View.GONE
                listener.onFailed()
            }
        })
    }
}
