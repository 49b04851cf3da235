/*
 * Shows a list of image file paths from the launching intent as a swipeable pager, with one
 * ImageDetailFragment per path and a "page of total" indicator that follows the current page. The
 * share and delete actions both act on the path at the pager's current item. Delete removes the
 * file, sends a broadcast, drops the path from the shared urls list and rebuilds the adapter, and
 * it finishes the screen once no paths remain. The layout has a portrait form with a header and
 * bottom bar, and a landscape form that is full screen with its own action bar. That choice is
 * made in onCreate and made again on each configuration change. onCreate calls urls.size(), so the
 * intent must carry the path list.
 */
package com.velleno.szw.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleno.szw.MyApplication;
import com.velleno.szw.R;
import com.velleno.szw.fragment.ImageDetailFragment;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.view.HackyViewPager;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * 图片地址
     */
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    /**
     * 默认索引
     */
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    /**
     * Bundle key for the current page index; onCreate reads it back, and it takes priority over
     * the intent's starting index.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    private HackyViewPager mPager;
    /**
     * Starting page: the intent's index (default 0), replaced by the saved index when the activity
     * is recreated.
     */
    private int pagerPosition;
    private ImageView mLeftBtn;
    private TextView mTitle;
    private TextView indicator;
    private RelativeLayout mHeaderBar;
    private LinearLayout fl_bottom;
    private LinearLayout ll_share_photo;
    private LinearLayout ll_del_photo;
    private LinearLayout land_ll_share_photo;
    private LinearLayout land_ll_del_photo;

    private LinearLayout land_fl_mode_change;
    private ImagePagerAdapter mAdapter;
    /**
     * Paths in page order; the adapter, the indicator, share and delete all index into it by pager
     * position, so removing one entry shifts every later page down by one.
     */
    private ArrayList<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        mPager = (HackyViewPager) findViewById(R.id.pager);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        indicator = (TextView) findViewById(R.id.indicator);
        // Passes the one-based page number and the list size as format arguments to the indicator
        // string.
        String text = getString(R.string.viewpager_indicator, 1, urls.size());
        indicator.setText(text);
        // 更新下标
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions are zero-based, so the third page (position 2) is shown as 3.
                String text = getString(R.string.viewpager_indicator, position + 1, urls.size());
                indicator.setText(text);
            }

        });
        // The saved position overrides the intent index, so a recreated activity returns to the
        // page that was showing rather than the one it was first opened on.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        // Runs after the adapter is attached, so the pager already has pages to select.
        mPager.setCurrentItem(pagerPosition);

        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText(getString(R.string.images));

        ll_share_photo = (LinearLayout) findViewById(R.id.ll_share_photo);
        ll_del_photo = (LinearLayout) findViewById(R.id.ll_del_photo);
        mHeaderBar = (RelativeLayout) findViewById(R.id.image_title);
        fl_bottom = (LinearLayout) findViewById(R.id.fl_bottom);

        land_ll_share_photo = (LinearLayout) findViewById(R.id.land_ll_share_photo);
        land_ll_del_photo = (LinearLayout) findViewById(R.id.land_ll_del_photo);

        land_fl_mode_change = (LinearLayout) findViewById(R.id.land_fl_mode_change);

        ll_share_photo.setOnClickListener(this);
        ll_del_photo.setOnClickListener(this);

        land_ll_share_photo.setOnClickListener(this);
        land_ll_del_photo.setOnClickListener(this);

        // Only the landscape case is set up here; portrait relies on the layout's own default
        // visibilities.
        if (isLandscape()) {
            //横屏
            mHeaderBar.setVisibility(View.GONE);
            fl_bottom.setVisibility(View.GONE);
            land_fl_mode_change.setVisibility(View.VISIBLE);
            MyApplication.showOrHideFullScreen(ImagePagerActivity.this, true);
            // The cast requires the indicator's parent to be a RelativeLayout; in landscape the
            // indicator is pinned to the bottom because the header bar is hidden.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indicator.setLayoutParams(lp);
        }
    }

    @Override
    public void onBackPressed(){
        // Tells the caller it is returning from this screen; the top-left back arrow calls
        // finish() directly and sets no such result.
        Intent intent=new Intent();
        intent.putExtra("returnImageDetail", true);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores only the current page index, which is read back in onCreate.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    @Override
    public void onClick(View view) {
        // Ignores a click that follows the previous one too closely, so that one tap cannot open
        // two share choosers or two delete dialogs.
        if (DoubleClickAble.isFastDoubleClick()) {
            //防止多次点击
            return;
        }
        switch (view.getId()) {
            // The portrait and landscape buttons share one handler per action.
            case R.id.ll_share_photo:
            case R.id.land_ll_share_photo:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String imageUrl = urls.get(mPager.getCurrentItem());
                // The list entry is treated as a local file path and wrapped as a file URI for the
                // share target.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUrl)));
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                break;

            case R.id.ll_del_photo:
            case R.id.land_ll_del_photo:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.sure_to_delete)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The position is read when the user confirms, so it
                                        // refers to the page showing at that moment.
                                        int position = mPager.getCurrentItem();
                                        String path = urls.get(position);
                                        if (path != null) {
                                            deleteImageByPath(path);//删除图片
                                            delVideoSuccess();
                                            // remove(Object) drops only the first entry equal to
                                            // the path.
                                            urls.remove(path);
                                            if (urls.size() == 0) {//当图片全部删除了，则返回到上一页
                                                finish();
                                                return;
                                            }
                                            // A fresh adapter makes the pager rebuild its pages
                                            // from the shortened list instead of reusing fragments
                                            // for the old positions.
                                            mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
                                            mPager.setAdapter(mAdapter);
                                            // Example with 4 images: deleting index 3 leaves size
                                            // 3, so position equals size; the indicator shows 3 of
                                            // 3 and the pager moves to index 2. Deleting index 1
                                            // instead shows 2 of 3 and stays at index 1, which now
                                            // holds the former third image.
                                            if (position == urls.size()) {//删除的是最后一张图片
                                                String text = getString(R.string.viewpager_indicator, position, urls.size());
                                                indicator.setText(text);
                                                mPager.setCurrentItem(position - 1);
                                            } else {
                                                String text = getString(R.string.viewpager_indicator, position + 1, urls.size());
                                                indicator.setText(text);
                                                mPager.setCurrentItem(position);
                                            }
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.btnCancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                break;
        }
    }

    /**
     * @param path delete the file by filepath
     */
    private static void deleteImageByPath(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * [发送删除成功的广播]
     */
    private static void delVideoSuccess() {
        Intent mIntent = new Intent();
        mIntent.setAction("MP4PlayActivity_DEL_VIDEO_SUCCESS");
        MyApplication.app.sendBroadcast(mIntent);
    }


    /**
     * Reads the activity's urls list directly, so the adapter only reflects a change to the list
     * once it is recreated and set on the pager again.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null list gives zero pages instead of an exception here.
            return urls == null ? 0 : urls.size();
        }

        @Override
        public Fragment getItem(int position) {
            String url = urls.get(position);
            return ImageDetailFragment.newInstance(url);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only when the activity handles rotation itself instead of being recreated.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHeaderBar.setVisibility(View.GONE);
            fl_bottom.setVisibility(View.GONE);
            land_fl_mode_change.setVisibility(View.VISIBLE);
            MyApplication.showOrHideFullScreen(ImagePagerActivity.this, true);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indicator.setLayoutParams(lp);
        } else {
            mHeaderBar.setVisibility(View.VISIBLE);
            fl_bottom.setVisibility(View.VISIBLE);
            land_fl_mode_change.setVisibility(View.GONE);
            MyApplication.showOrHideFullScreen(ImagePagerActivity.this, false);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            indicator.setLayoutParams(lp);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 判断横竖屏
     *
     * @return 横屏时为 true
     */
    public boolean isLandscape() {
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }
}
