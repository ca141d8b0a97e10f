// Stand-in for MaterialFilePicker (com.nbsp.materialfilepicker): builds the Intent for the stand-in FilePickerActivity.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import java.util.regex.Pattern;

/**
 * Only builds the Intent; the library's request code and start() aren't offered here.
 */
public class MaterialFilePicker {
    private Activity activity;
    private boolean closeMenu;
    private Pattern filter;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withCloseMenu(boolean closeMenu) {
        this.closeMenu = closeMenu;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public Intent getIntent() {
        return new Intent(activity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.ARG_FILTER, filter)
                .putExtra(FilePickerActivity.ARG_CLOSEABLE, closeMenu);
    }
}
