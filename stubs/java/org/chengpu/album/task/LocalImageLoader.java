package org.chengpu.album.task;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Stand-in for the album library's image loader: loads a local picture, cropped to the given size,
 * through Picasso.
 */
public class LocalImageLoader {
    private static final LocalImageLoader INSTANCE = new LocalImageLoader();

    public static LocalImageLoader getInstance() {
        return INSTANCE;
    }

    public void loadImage(ImageView imageView, String path, int width, int height) {
        Picasso.with(imageView.getContext()).load(new File(path)).resize(width, height).centerCrop().into(imageView);
    }
}
