package org.chengpu.album;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Stand-in for the album library: start hands the picking to the system's image picker by intent,
 * parseResult turns the URIs it returns into file paths, at most the limit given to start.
 */
public class Album {
    private static Context context;
    private static int limit;

    public static void start(Fragment fragment, int requestCode, int limit, int toolbarColor, int statusBarColor) {
        context = fragment.getContext().getApplicationContext();
        fragment.startActivityForResult(pickIntent(limit), requestCode);
    }

    public static void start(Activity activity, int requestCode, int limit, int toolbarColor, int statusBarColor) {
        context = activity.getApplicationContext();
        activity.startActivityForResult(pickIntent(limit), requestCode);
    }

    private static Intent pickIntent(int limit) {
        Album.limit = limit;
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
    }

    public static ArrayList<String> parseResult(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int k = 0; k < clip.getItemCount(); k++) {
                uris.add(clip.getItemAt(k).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            if (paths.size() < limit) {
                paths.add(path(uri));
            }
        }
        return paths;
    }

    private static String path(Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] column = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, column, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
