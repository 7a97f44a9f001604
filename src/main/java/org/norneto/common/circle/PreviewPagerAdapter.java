/*
 * Supplies one zoomable page per image path, loaded with Picasso either from a file or from a URL.
 * Each image is scaled by comparing its height-to-width ratio with the screen's. A tap on the
 * photo finishes the activity or, when none was given, dismisses the dialog. A long press on a
 * remote image opens a menu whose save item captures the view into a timestamped JPEG on external
 * storage and registers it with the media store. Each page's button flips one adapter-wide flag
 * and reloads that page, mirroring it when the flag is set.
 */
package org.norneto.common.circle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.norneto.common.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {

    private final static String TAG = PreviewPagerAdapter.class.getSimpleName();

    private List<String> paths;
    /**
     * The activity wins when non-null; otherwise the dialog supplies the context and is the one
     * closed on a tap.
     */
    private AppCompatActivity activity;
    private AppCompatDialog dialog;
    /**
     * 路径是来自于网络路径还是文件路径
     */
    private boolean isLocalFile;
    /**
     * Shared by all pages: a toggle from one page changes how that page and any page built later
     * load, while pages already shown keep their look until reloaded.
     */
    private boolean rotated = false;

    public PreviewPagerAdapter(List<String> paths, AppCompatActivity activity, AppCompatDialog dialog, boolean isLocalFile) {
        this.paths = paths;
        this.activity = activity;
        this.dialog = dialog;
        this.isLocalFile = isLocalFile;
    }

    /**
     * @功能:保存图片到文件
     */
    private int saveImage(ImageView iv) { //iv就是那个要截图的imageview
        int errorCode = 0;
        // The drawing cache holds what the view shows, so the saved picture is the on-screen view,
        // including any zoom, not the source image.
        iv.buildDrawingCache();  //截取控件图像
        Bitmap bitmap = iv.getDrawingCache();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sddir = Environment.getExternalStorageDirectory();

            File bmpDir = new File(sddir.getAbsolutePath() + "/" + AppUtils.getAppName());
            if (!bmpDir.exists()) {
                bmpDir.mkdirs();
            }
            Date date = new Date();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String format = simpleDateFormat.format(date);
            FileOutputStream fos = null;
            String file = "";
            boolean saved = false;
            try {
                //创建一个带图片大小的画布
                Bitmap photo = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(photo);
                //画布背景颜色
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 0F, 0F, null);
                file = bmpDir.getAbsolutePath() + "/" + format + ".jpg";
                fos = new FileOutputStream(file);
                if (null != fos) {
                    //保存图片
                    saved = photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (saved) {
                //尝试将文件插进媒体数据库中
                String inserted = null;
                try {
                    // insertImage stores a copy in the media store and returns its URI, or null
                    // when that fails.
                    inserted = MediaStore.Images.Media.insertImage(resolveContext().getContentResolver(), file, AppUtils.getAppName(), "");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                //通知其他的应用数据库被修改了
                // Only when no copy was inserted, so the gallery lists the picture once.
                if (inserted == null) {
                    resolveContext().sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                }
            } else {
                errorCode = 1;
            }
        } else {
            errorCode = 2;
        }
        return errorCode;
    }

    /**
     * Handles the popup's save item for one page, saving the page's view and toasting the result;
     * it always returns false.
     */
    class SaveMenuListener implements PopupMenu.OnMenuItemClickListener {
        ImageView imageView;
        String path;

        public SaveMenuListener(boolean isLocalFile, ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == org.norneto.common.R.id.menu_picture_save) {//保存
                int i = saveImage(imageView);
                String prompt = "";
                if (i == 0) {
                    prompt = "图片保存成功";
                } else {
                    prompt = "图片保存失败";
                }
                Toast.makeText(resolveContext(), prompt, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * 加载预览
     */
    private void loadPreview(ViewGroup parent, ImageView imageView, String path, View anchor) {
        final uk.co.senab.photoview.PhotoViewAttacher attacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);
        attacher.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (activity != null) {
                    activity.finish();
                } else {
                    dialog.dismiss();
                }
            }
        });
        //绑定长按事件 popupwindow进行图片保存
        attacher.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Only remote images get the save menu; for local files false is returned,
                        // so the long press is not consumed.
                        if (!isLocalFile) {
                            Context context = resolveContext();
                            PopupMenu popupMenu = new PopupMenu(context, anchor, Gravity.TOP);
                            popupMenu.setOnMenuItemClickListener(new SaveMenuListener(isLocalFile,imageView, path));
                            popupMenu.inflate(org.norneto.common.R.menu.menu_picture_preview);
                            popupMenu.show();
                            return true;
                        }
                        return false;
                    }
                }
        );
        Picasso picasso = Picasso.with(parent.getContext());
        RequestCreator requestCreator;
        // Local paths load as a File, others as a URL string.
        if (isLocalFile) {
            File image = new File(path);
            requestCreator = picasso.load(image);
        } else {
            requestCreator = picasso.load(path);
        }
        Logger.info(TAG, "ScreenUtils.getScreenWidth()" + ":" + ScreenUtils.getScreenWidth()
                + ", ScreenUtils.getScreenHeight()" + ":" + ScreenUtils.getScreenHeight());
        // The matrix with -1 as its x scale mirrors the image left to right; createBitmap applies
        // it over the whole source.
        if (rotated) {
            requestCreator.transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {

                    Matrix matrix = new Matrix();
                    float[] values = new float[]{
                            -1, 0, 0,
                            0, 1, 0,
                            0, 0, 1};
                    matrix.setValues(values);
                    //创建新的图片
                    Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                            matrix, true);
                    // Picasso requires a transformation to recycle its input when it returns a
                    // different bitmap.
                    if (resizedBitmap != source) {
                        source.recycle();
                    }
                    return resizedBitmap;
                }

                @Override
                public String key() {
                    // Picasso adds this key to its cache key, so mirrored and plain results are
                    // cached apart.
                    return "transform";
                }
            });
        }
        requestCreator
                .into(imageView,
                new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // Tells the attacher the drawable changed, so its zoom matrix fits the new
                        // image.
                        attacher.update();
                        // The size of the picture shown, known once it is displayed.
                        final int realHeight = imageView.getDrawable().getIntrinsicHeight();
                        final int realWidth = imageView.getDrawable().getIntrinsicWidth();
                        // A zero width would make the ratio divide by zero, so it falls back to
                        // center crop.
                        if (realWidth == 0) {
                            attacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            // If the screen ratio is 1.78, a 1000x3000 image (3.0) is cropped to fill
                            // and a 1000x1500 image (1.5) is fitted whole.
                            double ratio = (double) realHeight / realWidth;
                            double screenRatio = (double) ScreenUtils.getScreenHeight() / ScreenUtils.getScreenWidth();
                            if (realHeight > realWidth && ratio >= screenRatio) {
                                attacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else {
                                attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        }
                    }

                    @Override
                    public void onError() {
                    }
                }
        );
    }

    /**
     * 获取合法Context
     */
    private Context resolveContext() {
        // When activity is null the dialog must be set, or this fails.
        if (activity != null) {
            return activity;
        } else {
            return dialog.getContext();
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        final View itemView = LayoutInflater.from(container.getContext()).inflate(org.norneto.common.R.layout.item_circle_preview, container, false);
        final ImageView imageView = (ImageView) itemView.findViewById(org.norneto.common.R.id.ivContent);
        container.addView(itemView);
        final String path = paths.get(position);
        final View anchor = itemView.findViewById(org.norneto.common.R.id.tvAnchor);
        FloatingActionButton fab = (FloatingActionButton) itemView.findViewById(org.norneto.common.R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the shared flag, then reloads only this page; neighbouring pages already
                // built keep their orientation.
                toggleRotation();
                loadPreview(container, imageView, path, anchor);
            }
        });
        loadPreview(container, imageView, path, anchor);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // No paths means no pages.
        return paths == null ? 0 : paths.size();
    }

    public void toggleRotation() {
        rotated = rotated ? false : true;
    }
}
