// Stand-in for com.imgpicker.imagepicker.ui.ImageGridActivity of the image picker library. The
// camera is a device: with the "TAKE" extra the newest image in the app's pictures folder
// (getExternalFilesDir(Environment.DIRECTORY_PICTURES)) stands for the shot and is returned at
// once; without it the folder's images are listed, newest first, and a tap returns one. The result
// is ImagePicker.RESULT_CODE_ITEMS with an ArrayList of ImageItem under EXTRA_RESULT_ITEMS; back or
// no image gives RESULT_CANCELED.
package com.imgpicker.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.imgpicker.imagepicker.ImagePicker;
import com.imgpicker.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageGridActivity extends Activity {
    public static final String EXTRAS_TAKE_PICKERS = "TAKE";

    private final List<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        loadImages();
        if (getIntent().getBooleanExtra(EXTRAS_TAKE_PICKERS, false)) {
            if (!images.isEmpty()) {
                returnImage(images.get(0));
            } else {
                finish();
            }
            return;
        }
        List<String> names = new ArrayList<>();
        for (File image : images) {
            names.add(image.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnImage(images.get(position));
            }
        });
        setContentView(listView);
    }

    private void loadImages() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Images are picked by the ending of the file name here; the library instead lists the
            // device's images through the media store.
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".bmp"))) {
                images.add(file);
            }
        }
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    private void returnImage(File file) {
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items);
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }
}
