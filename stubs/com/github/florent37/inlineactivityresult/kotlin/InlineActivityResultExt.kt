// Stand-in for InlineActivityResult's Kotlin extension: starts the Intent for a result; the block runs on RESULT_OK only.
package com.github.florent37.inlineactivityresult.kotlin

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.github.florent37.inlineactivityresult.InlineActivityResult
import com.github.florent37.inlineactivityresult.Result
import com.github.florent37.inlineactivityresult.callbacks.ActivityResultListener

fun FragmentActivity.startForResult(intent: Intent, block: (Result) -> Unit) {
    InlineActivityResult.startForResult(this, intent, object : ActivityResultListener {
        override fun onSuccess(result: Result) = block(result)
        override fun onFailed(result: Result) {}
    })
}
