/*
 * Lets the user walk the folder tree and pick a file. show fills the list with the sorted entries
 * of a folder and keeps that folder and its files in fields. The click handler maps a row back to
 * a file through those fields: row 0 is always "..", so row n stands for files[n - 1].
 */
package com.dorvinex.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.analysis.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks an existing file (it offers no new file): lists a folder, starting at LAST_FILE_PATH, with
 * ".." first; a folder opens, a file is returned as KEY_FILE_PATH with RESULT_OK.
 */
public class FileBrowserActivity extends AppCompatActivity {
    private ListView list;
    private File folder;
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views made after it.
        if (getIntent().getBooleanExtra("extra_dark_theme", false)) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        String last = getIntent().getStringExtra("LAST_FILE_PATH");
        // With no last path, browsing starts at the external storage root.
        show(TextUtils.isEmpty(last) ? Environment.getExternalStorageDirectory() : new File(last));
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = position == 0 ? folder.getParentFile() : files[position - 1];
            // The root folder has no parent, so ".." there does nothing.
            if (file == null) {
                return;
            }
            if (file.isDirectory()) {
                show(file);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("KEY_FILE_PATH", file.getAbsolutePath()));
                finish();
            }
        });
    }

    private void show(File dir) {
        folder = dir;
        files = dir.listFiles();
        // listFiles gives null for a folder it cannot read; an empty array keeps the list showing
        // just "..".
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        List<String> names = new ArrayList<>();
        names.add("..");
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setTitle(dir.getPath());
    }
}
