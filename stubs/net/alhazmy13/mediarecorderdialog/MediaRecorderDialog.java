// Stand-in for MediaRecorderDialog (net.alhazmy13.mediarecorderdialog): a dialog that records the microphone
// into a new file in the cache folder and hands its path to the listener on save.
package net.alhazmy13.mediarecorderdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Button;
import java.io.File;

public class MediaRecorderDialog {
    public enum OutputFormat {
        MPEG_4(MediaRecorder.OutputFormat.MPEG_4, ".m4a");

        final int value;
        final String extension;

        OutputFormat(int value, String extension) {
            this.value = value;
            this.extension = extension;
        }
    }

    public enum AudioEncoder {
        AAC(MediaRecorder.AudioEncoder.AAC);

        final int value;

        AudioEncoder(int value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final Context context;
        private OutputFormat format = OutputFormat.MPEG_4;
        private AudioEncoder encoder = AudioEncoder.AAC;
        private String title, message;
        private OnSaveButtonClickListener listener;
        private MediaRecorder recorder;
        private File file;
        private boolean recorded;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOutputFormat(OutputFormat format) { this.format = format; return this; }

        public Builder setAudioEncoder(AudioEncoder encoder) { this.encoder = encoder; return this; }

        public Builder setTitle(String title) { this.title = title; return this; }

        public Builder setMessage(String message) { this.message = message; return this; }

        public Builder setOnSaveButtonClickListener(OnSaveButtonClickListener listener) { this.listener = listener; return this; }

        public void show() {
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setNeutralButton("Record", null)
                    .setPositiveButton("Save", (d, which) -> save())
                    .setOnDismissListener(d -> release())
                    .show();
            Button record = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            record.setOnClickListener(v -> {
                if (recorder == null) {
                    if (start()) record.setText("Stop");
                } else {
                    stop();
                    record.setText("Record");
                }
            });
        }

        private boolean start() {
            recorded = false;
            try {
                file = File.createTempFile("record", format.extension, context.getCacheDir());
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(format.value);
                recorder.setAudioEncoder(encoder.value);
                recorder.setOutputFile(file.getPath());
                recorder.prepare();
                recorder.start();
                return true;
            } catch (Exception e) {
                release();
                listener.onFailure();
                return false;
            }
        }

        private void stop() {
            try {
                recorder.stop();
                recorded = true;
            } catch (RuntimeException e) {
                listener.onFailure();
            }
            release();
        }

        private void save() {
            if (recorder != null) stop();
            else if (!recorded) listener.onFailure();
            if (recorded) listener.onSucceed(file.getPath());
        }

        private void release() {
            if (recorder != null) recorder.release();
            recorder = null;
        }
    }
}
