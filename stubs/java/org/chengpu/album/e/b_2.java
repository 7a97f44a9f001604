package org.chengpu.album.e;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Stand-in for the album library's image loader: loads a local picture, cropped to the given size,
 * through Picasso.
 */
public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    public static b_2 a() {
        return INSTANCE;
    }

    public void a(ImageView imageView, String path, int width, int height) {
        Picasso.with(imageView.getContext()).load(new File(path)).resize(width, height).centerCrop().into(imageView);
    }
}
