/*
 * Pages through a list of image paths in a full-width dialog, with a toolbar showing the page as n
 * / total. A checkbox reports each change, together with the index of the page on screen, to the
 * listener passed in. The constructor must request the no-title feature before setContentView,
 * find the views before the setup methods use them, and set up the toolbar before
 * updateFinishTitle reads finishItem. The navigation button, the back key and a tap on the photo
 * close it.
 */
package org.norneto.common.circle;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;

import java.util.List;

import org.chengpu.album.impl.OnCompoundCheckListener;
import org.chengpu.album.task.MainHandler;
import org.chengpu.album.util.SelectorUtils;

/**
 * 相册预览对话框
 */

public class PreviewDialog extends AppCompatDialog {

    /**
     * Used only to look up the finish title string.
     */
    private Context context;
    /**
     * Index of the page on screen, kept by the page listener; the checkbox reports its changes
     * against this index.
     */
    private int currentPosition;
    private List<String> paths;
    private ViewPager viewPager;
    private OnCompoundCheckListener selectionListener;
    private Toolbar toolbar;
    private AppCompatCheckBox checkBox;
    private MenuItem finishItem;

    /**
     * 如果设置为false,防止快速点击
     */
    private boolean dismissEnabled = true;

    public PreviewDialog(Context context,int primaryColor,List<String> paths,OnCompoundCheckListener listener,int itemPosition){
        super(context,org.chengpu.album.R.style.AlbumDialogStyle_Preview);
        //该风格需要在setContentView之前调用才会起作用
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(org.chengpu.album.R.layout.album_dialog_album_preview);
        this.context = context;
        selectionListener = listener;
        this.paths = paths;
        initView();
        setupToolbar(primaryColor);
        setupCheckBox(primaryColor);
        setupViewPager(itemPosition);
        //更新完成按钮的标题
        updateFinishTitle();
    }

    /**
     * Sets the finish item's title to a fixed string; finishItem must already have been found by
     * setupToolbar.
     */
    private void updateFinishTitle() {
        String finish = context.getString(org.chengpu.album.R.string.album_menu_finish);
        finishItem.setTitle(finish);
    }

    private void initView() {
        //toolbar
        toolbar = (Toolbar) findViewById(org.chengpu.album.R.id.toolbar);
        //checkbox
        checkBox = (AppCompatCheckBox) findViewById(org.chengpu.album.R.id.cb_album_check);
        //view pager
        viewPager = (ViewPager) findViewById(org.chengpu.album.R.id.view_pager);
    }

    /**
     * 设置完成按钮,ToolBar背景颜色
     */
    private void setupToolbar(int primaryColor) {
        toolbar.setBackgroundColor(primaryColor);
        // mutate gives this toolbar its own drawable state, so the alpha of 200 out of 255 does
        // not reach other users of the same drawable.
        toolbar.getBackground().mutate().setAlpha(200);
        toolbar.inflateMenu(org.chengpu.album.R.menu.menu_dialog_album);
        Menu menu = toolbar.getMenu();
        finishItem = menu.findItem(org.chengpu.album.R.id.menu_gallery_finish);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == org.norneto.common.R.id.menu_gallery_finish) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap clears the flag and dismisses 200 ms later; taps within that delay
                // are ignored, and the flag is set back once dismissed.
                if (dismissEnabled) {
                    dismissEnabled = false;
                    MainHandler.create().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            dismissEnabled = true;
                        }
                    }, 200);
                }
            }
        });
    }

    private void setupCheckBox(int primaryColor) {
        // Starts checked so it agrees with the all-true flags the grid adapter builds before
        // opening the dialog.
        checkBox.setChecked(true);
        checkBox.setSupportButtonTintList(SelectorUtils.createColorStateList(Color.WHITE,primaryColor));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change applies to the page on screen; the finish title is then reset to its
                // fixed text.
                selectionListener.onCheck(buttonView,currentPosition,isChecked);
                updateFinishTitle();
            }
        });
    }

    private void setupViewPager(int itemPosition) {
        // With more than two pages, two pages on each side of the current one are kept built.
        if(paths.size() > 2 ){
            viewPager.setOffscreenPageLimit(2);
        }
        // A null activity makes the pager use this dialog for its context and close it on a photo
        // tap; true marks the paths as local files, which turns off the long-press save menu.
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(paths,null,this,true);
        viewPager.setAdapter(adapter);
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                 currentPosition = position;
                toolbar.setTitle((currentPosition + 1) + " / " + paths.size());
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        //手动触发一次以设置初始标题
        pageChangeListener.onPageSelected(0);
        // If itemPosition is not 0 this fires onPageSelected again, so opening at index 3 of 5
        // pages shows 4 / 5; at 0 no event fires, which is why the manual call above sets the
        // first title.
        viewPager.setCurrentItem(itemPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full width and wrapped height, set once the window exists.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses; every key code returns true, so all key presses reaching the dialog are
        // consumed.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                break;
        }
        return true;
    }
}
