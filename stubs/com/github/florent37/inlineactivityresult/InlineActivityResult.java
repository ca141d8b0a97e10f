// Stand-in for InlineActivityResult (com.github.florent37.inlineactivityresult): starts an Intent for a result
// through the activity's ActivityResultRegistry (usable after start) and reports it to the listener once.
package com.github.florent37.inlineactivityresult;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import com.github.florent37.inlineactivityresult.callbacks.ActivityResultListener;
import java.util.concurrent.atomic.AtomicInteger;

public class InlineActivityResult {
    private static final AtomicInteger nextKey = new AtomicInteger();

    @SuppressWarnings("unchecked")
    public static void startForResult(FragmentActivity activity, Intent intent, ActivityResultListener listener) {
        ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("inline_result_" + nextKey.getAndIncrement(),
                new ActivityResultContracts.StartActivityForResult(), r -> {
                    launcher[0].unregister();
                    Result result = new Result(r.getResultCode(), r.getData());
                    if (r.getResultCode() == Activity.RESULT_OK) listener.onSuccess(result);
                    else listener.onFailed(result);
                });
        launcher[0].launch(intent);
    }
}
