/*
 * Shows up to eight local picture paths as a square grid, followed by an add tile while fewer than
 * eight are present. Tapping a picture hands a copy of the list to a PreviewDialog with every
 * entry marked checked. The dialog's checkbox writes into the checked array through
 * selectionListener, and dismissing the dialog runs applySelection, which keeps only the checked
 * paths. The add tile opens the album picker for the remaining free slots. The pictures list, the
 * checked array and the current dialog are shared by these callbacks.
 */
package org.norneto.common.circle;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;

import org.chengpu.album.impl.OnCompoundCheckListener;
import org.chengpu.album.task.LocalImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PictureGridAdapter extends RecyclerView.Adapter<PictureGridAdapter.PictureViewHolder> {

    /**
     * Four square columns, fixed once at class load with integer division; if the screen width is
     * 1080, 24dp is 72 px and 2dp is 6, the side is 1008 / 4 - 6 = 246.
     */
    private static int itemSize = (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(24.0F)) / 4 - SizeUtils.dp2px(2.0F);
    private Activity activity;
    private PreviewDialog previewDialog;
    /**
     * One flag per picture, rebuilt all true each time a preview opens, written by
     * selectionListener and read by applySelection; it stays null until the first picture is
     * tapped.
     */
    private boolean[] checked;
    /**
     * 列表图片集合
     */
    private List<String> pictures;

    /**
     * The list is stored as given, so addPictures appends to the caller's list until
     * applySelection swaps in a new one.
     */
    public PictureGridAdapter(Activity activity, List<String> pictures) {
        this.pictures = pictures;
        this.activity = activity;
    }

    /**
     * Closes the previous preview, if still showing, before bindItem builds a new one.
     */
    private void dismissPreview() {
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
    }

    /**
     * The position is the preview's page index, which matches the picture index because the dialog
     * pages over an in-order copy of pictures.
     */
    OnCompoundCheckListener selectionListener = new OnCompoundCheckListener() {
        @Override
        public void onCheck(CompoundButton buttonView, int position, boolean isChecked) {
            checked[position] = isChecked;
        }
    };

    /**
     * Keeps the flagged paths in order: with three pictures and flags true, false, true, the first
     * and third remain, and the grid redraws as two pictures plus the add tile. Reading by index
     * relies on pictures having the same length as when the preview opened.
     */
    private void applySelection() {
        List<String> kept = new ArrayList<String>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] == true) {
                kept.add(this.pictures.get(i));
            }
        }
        this.pictures = kept;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // While under the cap of eight, one extra slot holds the add tile: five pictures give six
        // items, and eight give eight with no add tile.
        return pictures.size() < 8? pictures.size() + 1 : pictures.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a picture and type 2 the trailing add tile; both share one layout and only
        // bindItem treats them differently.
        return position < pictures.size() ? 1 : 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
         bindItem(holder, position);
    }

    public PictureViewHolder createHolder(ViewGroup parent,
                                          int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(org.norneto.common.R.layout.item_b_picture, parent, false);
        PictureViewHolder holder = new PictureViewHolder(itemView);
        itemView.setTag(holder);
        return holder;
    }


    /**
     * Appends without a change notification and without checking the cap of eight, so new paths
     * show only after the adapter is notified.
     */
    public void addPictures(List<String> pictures) {
        this.pictures.addAll(pictures);
    }

    /**
     * RecyclerView中的item 是显示的时候回调该方法
     */
    public void bindItem(PictureViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            String path = pictures.get(position);
            // Decodes at the cell's square side rather than at full size.
            LocalImageLoader.getInstance().loadImage(holder.imageView, path, itemSize, itemSize);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog gets its own copy, so later edits to pictures do not change its
                    // pages.
                    List<String> urls = new ArrayList<>();
                    urls.addAll(pictures);
                    // Every picture starts kept, matching the dialog's checkbox, which starts
                    // checked; a picture is dropped only if unchecked in the preview.
                    checked = new boolean[pictures.size()];
                    for (int i = 0;i < checked.length;i++){
                        checked[i] = true;
                    }
                    dismissPreview();
                    previewDialog = new PreviewDialog(activity,
                            ContextCompat.getColor(activity, org.norneto.common.R.color.colorPrimary),
                            urls,
                            selectionListener,
                            position);
                    previewDialog.show();
                    // Whichever way the dialog closes, by back key, navigation button or a tap on
                    // the photo, it ends in applySelection.
                    previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            applySelection();
                        }
                    });
                }
            });
        } else {
            int resId = org.norneto.common.R.drawable.ic_add;
            // The getDrawable form that takes a theme exists from API 21 on; older devices use the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setImageDrawable(activity.getResources().getDrawable(resId,activity.getTheme()));
            }else{
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setImageDrawable(activity.getResources().getDrawable(resId));
            }

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the count of free slots under the cap of eight, so with five pictures
                    // the picker gets 3.
                    int size = PictureGridAdapter.this.pictures == null?0:PictureGridAdapter.this.pictures.size();
                    org.chengpu.album.Album.start(activity, 100, 8 - size,
                            ContextCompat.getColor(activity, org.norneto.common.R.color.colorPrimary),
                            ContextCompat.getColor(activity, org.norneto.common.R.color.colorPrimaryDark));
                }
            });
        }
    }

    /**
     * 获取全部图片
     */
    public List<String> getPictures() {
        // Returns the live list, not a copy; after a preview this is the filtered list made by
        // applySelection.
        return pictures;
    }


    static class PictureViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(org.norneto.common.R.id.ivPicture);
            setImageSize(itemSize);
        }

        /**
         * Relies on the layout params set by inflating with the parent; width and height get the
         * same value to keep the cell square.
         */
        public void setImageSize(int width) {
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = width;
            imageView.requestLayout();
        }

    }
}
