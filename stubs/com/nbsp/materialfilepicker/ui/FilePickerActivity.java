// Stand-in for MaterialFilePicker's picker screen: lists a folder's sub-folders and the files whose path matches
// the filter, sorted by name; a folder tap opens it, a file tap returns its path under "result_file_path".
package com.nbsp.materialfilepicker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Unlike the library's picker, there is no way up to a parent folder: Back closes the screen with
 * no result rather than returning to the previous folder.
 */
public class FilePickerActivity extends AppCompatActivity {
    public static final String ARG_FILTER = "arg_filter";
    public static final String ARG_START_PATH = "arg_start_path";
    public static final String ARG_CLOSEABLE = "arg_closeable";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private ListView list;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File f = entries.get(position);
            if (f.isDirectory()) {
                show(f);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, f.getAbsolutePath()));
                finish();
            }
        });
        String start = getIntent().getStringExtra(ARG_START_PATH);
        show(start != null ? new File(start) : Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        Pattern filter = (Pattern) getIntent().getSerializableExtra(ARG_FILTER);
        entries.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() || filter == null || filter.matcher(f.getPath()).matches()) entries.add(f);
            }
        }
        Collections.sort(entries, (a, b) -> a.getName().compareTo(b.getName()));
        List<String> names = new ArrayList<>();
        for (File f : entries) names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        setTitle(dir.getPath());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra(ARG_CLOSEABLE, false)) menu.add("Close");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
