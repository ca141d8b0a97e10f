/*
 * Callbacks through which a translation reports its start, result, cancellation, failure and
 * error.
 */
package com.cytelix.speechtotext.speechrecognizer

interface CD_TextTranslatorListener {
    fun onStarted()

    fun onSuccess(translatedText: String?)

    fun onCancelled()

    fun onFailed()

    fun onError(error: Error)
}
