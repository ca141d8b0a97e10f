// Stand-in for MediaRecorderDialog's save callback (net.alhazmy13.mediarecorderdialog).
package net.alhazmy13.mediarecorderdialog;

public interface OnSaveButtonClickListener {
    void onSucceed(String path);

    void onFailure();
}
