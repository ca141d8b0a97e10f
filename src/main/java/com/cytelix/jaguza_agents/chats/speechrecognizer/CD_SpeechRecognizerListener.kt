/*
 * Callbacks from CD_SpeechRecognizer: one when speaking begins, and one carrying the raw results
 * bundle.
 */
package com.cytelix.jaguza_agents.chats.speechrecognizer

import android.os.Bundle

interface CD_SpeechRecognizerListener {

    fun onBeginningOfSpeech()

    fun onResults(bundle: Bundle)

}
