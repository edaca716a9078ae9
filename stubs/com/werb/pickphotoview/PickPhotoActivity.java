/*
 * Stand-in for the picker screen of the PickPhotoView library, which can't be had here. Built in
 * code: a title bar and a list of the JPEG files found, recursively, in the shared DCIM and Pictures
 * folders, newest first. Tapping a file picks it (tapping it again drops it); once the requested
 * number is picked the screen returns RESULT_OK with "intent_img_list_select", an
 * ArrayList<String> of the paths. Back returns RESULT_CANCELED.
 */
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PickPhotoActivity extends Activity {

    static final String EXTRA_SIZE = "pick_photo_size";
    static final String EXTRA_LIGHT_STATUS_BAR = "pick_light_status_bar";
    static final String EXTRA_STATUS_BAR_COLOR = "pick_status_bar_color";
    static final String EXTRA_TOOLBAR_COLOR = "pick_toolbar_color";
    static final String EXTRA_TOOLBAR_ICON_COLOR = "pick_toolbar_icon_color";
    static final String EXTRA_SELECT_COLOR = "pick_select_color";

    private final List<File> files = new ArrayList<File>();
    private final ArrayList<String> selected = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final int size = Math.max(1, intent.getIntExtra(EXTRA_SIZE, 1));
        final int selectColor = color(intent.getStringExtra(EXTRA_SELECT_COLOR), Color.LTGRAY);
        getWindow().setStatusBarColor(color(intent.getStringExtra(EXTRA_STATUS_BAR_COLOR), Color.BLACK));
        if (intent.getBooleanExtra(EXTRA_LIGHT_STATUS_BAR, false)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(files.isEmpty() ? "No photos" : "Photos (" + files.size() + ")");
        title.setTextSize(20);
        title.setPadding(32, 24, 32, 24);
        title.setBackgroundColor(color(intent.getStringExtra(EXTRA_TOOLBAR_COLOR), Color.BLACK));
        title.setTextColor(color(intent.getStringExtra(EXTRA_TOOLBAR_ICON_COLOR), Color.WHITE));
        root.addView(title);

        final ListView list = new ListView(this);
        // Each row shows only the parent folder and file name as text. The PickPhotoView library
        // instead shows the photos themselves as image thumbnails in a grid.
        list.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                row.setText(file.getParentFile().getName() + "/" + file.getName());
                row.setBackgroundColor(selected.contains(file.getPath()) ? selectColor : Color.TRANSPARENT);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files.get(position).getPath();
                if (!selected.remove(path)) {
                    selected.add(path);
                }
                if (selected.size() >= size) {
                    Intent data = new Intent();
                    data.putExtra("intent_img_list_select", selected);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    /** Adds the .jpg / .jpeg files under dir, skipping hidden folders. */
    private void collect(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                if (!name.startsWith(".")) {
                    collect(child);
                }
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                files.add(child);
            }
        }
    }

    private static int color(String value, int fallback) {
        try {
            return value == null ? fallback : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
