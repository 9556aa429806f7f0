/*
 * Lists the folder once in onCreate and sorts the files by modification time. An anonymous
 * ArrayAdapter then builds fixed-height, centre-cropped cells and decodes each thumbnail on the
 * main thread as the cell is bound.
 */
package dream.villa.cartoon.camera.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import dream.villa.cartoon.camera.R;
import dream.villa.cartoon.camera.library.ImageProcessor;
import dream.villa.cartoon.camera.library.ImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gallery screen: thumbnails of the photos saved in the "Cartoon Camera" pictures folder, newest
 * first; an empty or missing folder gives an empty grid.
 */
public class Gallery extends Activity {
    /**
     * Serves as the cell height in pixels and as the decode target: a 4000 by 3000 photo is
     * sampled at 8 and decodes to 500 by 375.
     */
    private static final int THUMBNAIL_SIZE = 256;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        File[] files = ImageRenderer.getPicturesFolder("Cartoon Camera").listFiles();
        List<File> photos = new ArrayList<>();
        if (files != null)
            photos.addAll(Arrays.asList(files));
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a puts the newest first, and Long.compare avoids overflow from
                // subtracting timestamps.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        GridView grid = findViewById(R.id.gallery_grid);
        // Resource id 0 is never inflated, because getView builds its own views.
        grid.setAdapter(new ArrayAdapter<File>(this, 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, THUMBNAIL_SIZE));
                }
                // decode returns null for a file it cannot read, which leaves the cell blank
                // instead of showing a recycled picture.
                view.setImageBitmap(ImageProcessor.decode(getItem(position).getPath(), THUMBNAIL_SIZE, THUMBNAIL_SIZE));
                return view;
            }
        });
    }
}
