// Stand-in for InlineActivityResult's Result: the result code and data Intent of a finished activity.
package com.github.florent37.inlineactivityresult;

import android.content.Intent;

public class Result {
    private final int resultCode;
    private final Intent data;

    Result(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
