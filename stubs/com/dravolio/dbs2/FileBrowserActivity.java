// Stand-in for the outside file-chooser component that ShowDbGrid and ShowDbRecord start with the
// action "SELECT_FILE_ACTION" (request code 2): a small working replacement. It lists the folders
// and files of the "startDirectory" extra (else the external storage folder), folders first, with
// ".." to go up. A tap on a folder opens it, a tap on a file returns RESULT_OK with the file's
// absolute path in the "filePath" extra; back returns RESULT_CANCELED.
package com.dravolio.dbs2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileBrowserActivity extends ListActivity {

    private ArrayList<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String startDirectory = getIntent().getStringExtra("startDirectory");
        File dir = startDirectory == null ? null : new File(startDirectory);
        if (dir == null || !dir.isDirectory()) {
            dir = Environment.getExternalStorageDirectory();
        }
        showDirectory(dir);

        // The current file, if the caller passed one, is scrolled to.
        String startFile = getIntent().getStringExtra("startDirectoryFile");
        if (startFile != null) {
            int pos = entries.indexOf(new File(startFile));
            if (pos >= 0) {
                getListView().setSelection(pos);
            }
        }
    }

    private void showDirectory(File dir) {
        setTitle(dir.getAbsolutePath());
        entries.clear();
        ArrayList<String> names = new ArrayList<String>();
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }

        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        // Folders come first, then files, each by name ignoring case.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        for (File f : files) {
            entries.add(f);
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory()) {
            showDirectory(f);
        } else {
            Intent result = new Intent();
            result.putExtra("filePath", f.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
