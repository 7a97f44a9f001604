/*
 * Decodes an image file scaled down by a power of two to roughly fit the requested bounds. It
 * reads the file twice, once for its size and once for the pixels.
 */
package org.norneto.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class BitmapUtils {
    /**
     * Doubles the factor until both sides, divided by it, fit. Example: 4000x3000 against
     * 1000x1000 tries 1, then 2, then 4, where 1000 by 750 fits, so the result is 4.
     */
    private static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            if (file != null) {
                // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A new stream is opened because the bounds pass consumed the first one.
                fis = new FileInputStream(file);
                BitmapFactory.decodeStream(fis, null, options);
                IoUtils.closeQuietly(fis);
                // 调用上面定义的方法计算inSampleSize值
                fis = new FileInputStream(file);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                // 使用获取到的inSampleSize值再次解析图片
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(fis,null, options);
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return bitmap;
    }
}
