/*
 * Full-screen pager preview of a MediaInfo list, with a horizontal thumbnail strip that follows
 * the pager and a check state for each item. The inherited type, read from the intent, decides
 * which controls are shown and what the bottom button does: start an upload, return the checked
 * items as a result, or return the current item. selectDatas holds the paths of checked items, and
 * index and indexMediaInfo track the current page. onPageSelected keeps the title, strip, check
 * icon and setStatus in step with each other.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter.HorizontalAdapter;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter.ViewPagerAdapter;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.WaterMarkUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.view.PreviewViewPager;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds paths rather than MediaInfo objects, so items that share a path are checked and
     * unchecked together.
     */
    private List<String> selectDatas = new ArrayList<>();
    private List<MediaInfo> allDatas;
    private RecyclerView recyclerView;
    private PreviewViewPager viewPager;
    private HorizontalAdapter adapter;
    private ViewPagerAdapter pagerAdapter;
    private ImageView ivCheck;
    private ImageView ivVideo;
    private TextView tvTitle;
    private TextView tvUpload;
    private TextView tvTips;
    private ImageView ivBack;
    /**
     * Current page, first taken from the intent extra with 0 as the default.
     */
    private int index;
    private MediaInfo indexMediaInfo;
    private FrameLayout flBottom;
    /**
     * Limit compared with each video's getDuration(); it is 20000 by default and 60000 for
     * UPLOAD_JOB_VIDEO_PREVIEW.
     */
    private long duration = 20000;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= 19) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
        }
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_activity_preview"));
        // With no type extra, the screen behaves as IMAGE_VIDEO.
        type = getIntent().getIntExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.IMAGE_VIDEO);
        index = getIntent().getIntExtra(UeuxConstant.EXTRA_INDEX, 0);
        if (type != UeuxConstant.H5_PREVIEW) {
            allDatas = getIntent().getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
            // Only the last entry is inspected: if its type is -1, it is dropped so it is neither
            // shown nor counted as checked.
            if (allDatas.get(allDatas.size() - 1).getType() == -1) {
                allDatas.remove(allDatas.size() - 1);
            }
            // Every remaining item starts out checked, so the upload label first shows the full
            // count.
            for (int i = 0; i < allDatas.size(); i++) {
                selectDatas.add(allDatas.get(i).getPath());
            }
        }
        initView();
    }

    private void initView() {
        ivBack = findViewById(EUExUtil.getResIdID("iv_back"));
        ivBack.setOnClickListener(this);
        tvTitle = findViewById(EUExUtil.getResIdID("tv_title"));
        ivVideo = findViewById(EUExUtil.getResIdID("iv_video"));
        ivVideo.setOnClickListener(this);
        ivCheck = findViewById(EUExUtil.getResIdID("iv_check"));
        ivCheck.setOnClickListener(this);
        tvUpload = findViewById(EUExUtil.getResIdID("tv_upload"));
        tvTips = findViewById(EUExUtil.getResIdID("tv_tips"));
        tvUpload.setOnClickListener(this);
        viewPager = findViewById(EUExUtil.getResIdID("view_pager"));
        recyclerView = findViewById(EUExUtil.getResIdID("recycler_view"));
        flBottom = findViewById(EUExUtil.getResIdID("fl_bottom"));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        if (type == UeuxConstant.IMAGE_VIDEO || type == UeuxConstant.IMAGE) {
            // For example, five items give "上传(5)".
            tvUpload.setText("上传(" + selectDatas.size() + ")");
            ivVideo.setVisibility(View.GONE);
        } else if (type == UeuxConstant.VIDEO) {
            ivCheck.setVisibility(View.GONE);
            ivVideo.setVisibility(View.VISIBLE);
        } else if (type == UeuxConstant.SINGLE_IMAGE) {
            ivCheck.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else if (type == UeuxConstant.H5_PREVIEW) {
            ivCheck.setVisibility(View.GONE);
            flBottom.setVisibility(View.GONE);
            // H5 preview skipped the list read in onCreate, so it loads the list here without the
            // trailing -1 check, and selectDatas stays empty.
            index = getIntent().getIntExtra(UeuxConstant.EXTRA_INDEX, 0);
            allDatas = getIntent().getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
        } else if (type == UeuxConstant.UPLOAD_JOB) {
            tvUpload.setText("完成(" + selectDatas.size() + ")");
            ivVideo.setVisibility(View.GONE);
        } else if (type == UeuxConstant.UPLOAD_JOB_VIDEO_PREVIEW) {
            duration = 60000;
            tvUpload.setText("完成");
            ivVideo.setVisibility(View.VISIBLE);
            ivCheck.setVisibility(View.GONE);
            flBottom.setVisibility(View.VISIBLE);
        }
        // When the start index is not 0, onPageSelected, which is registered before setCurrentItem
        // below, overwrites this title with the real position.
        tvTitle.setText("1/" + allDatas.size());
        adapter = new HorizontalAdapter(this, allDatas);
        adapter.setClick(new HorizontalAdapter.PreviewOnItemClick() {
            @Override
            public void onItemClick(int position) {
                // Moving the pager fires onPageSelected, which then updates the strip highlight
                // and everything else.
                viewPager.setCurrentItem(position);
            }
        });
        recyclerView.setAdapter(adapter);
        pagerAdapter = new ViewPagerAdapter(this, allDatas);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indexMediaInfo = allDatas.get(position);
                setStatus();
                recyclerView.scrollToPosition(position);
                tvTitle.setText((position + 1) + "/" + allDatas.size());
                // Highlights the current thumbnail; the full refresh redraws every thumbnail so
                // the old highlight is cleared.
                adapter.setCheckPosition(position);
                adapter.notifyDataSetChanged();
                index = position;
                if (selectDatas.contains(allDatas.get(index).getPath())) {
                    ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_selected"));
                } else {
                    ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_default"));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // setCurrentItem does not fire onPageSelected when the index is already the current page,
        // such as 0, so the current item and status are set directly below.
        viewPager.setCurrentItem(index);
        indexMediaInfo = allDatas.get(index);
        setStatus();
        if (!TextUtils.isEmpty(UeuxConstant.WATER_MARK)) {
            WaterMarkUtil.addWaterMark(this, UeuxConstant.WATER_MARK);
        }
    }

    private void setStatus() {
        // An item counts as video when its type is 1 or its attenFType is "20". With the default
        // limit of 20000, a 25000 item shows the tip with duration / 1000 = 20 and disables
        // upload.
        if (indexMediaInfo.getType() == 1 || indexMediaInfo.getAttenFType().equals("20")) {
            ivVideo.setVisibility(View.VISIBLE);
            if (indexMediaInfo.getDuration() > duration) {
                tvTips.setVisibility(View.VISIBLE);
                tvTips.setText(String.format("只能上传%d秒内的视频", duration / 1000));
                tvUpload.setEnabled(false);
            } else {
                tvTips.setVisibility(View.GONE);
                tvUpload.setEnabled(true);
            }
        } else if (indexMediaInfo.getAttenModel().equals("pdf") || indexMediaInfo.getPath().toLowerCase().endsWith("pdf")) {
            tvTips.setVisibility(View.GONE);
            ivVideo.setVisibility(View.GONE);
        } else if (indexMediaInfo.getAttenModel().equals("mp3") || indexMediaInfo.getPath().toLowerCase().endsWith("mp3")) {
            tvTips.setVisibility(View.GONE);
            ivVideo.setVisibility(View.GONE);
        } else {
            tvTips.setVisibility(View.GONE);
            ivVideo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == EUExUtil.getResIdID("iv_back")) {
            finish();
        } else if (v.getId() == EUExUtil.getResIdID("iv_check")) {
            if (selectDatas.contains(allDatas.get(index).getPath())) {
                ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_default"));
                // Unchecking removes every copy of the path, not just the first.
                selectDatas.removeAll(Collections.singleton(allDatas.get(index).getPath()));
            } else {
                ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_selected"));
                selectDatas.add(allDatas.get(index).getPath());
            }
            // UPLOAD_JOB_VIDEO_PREVIEW keeps its fixed "完成" label; every other type shows the
            // checked count and disables the button when none are checked.
            if (type != UeuxConstant.UPLOAD_JOB_VIDEO_PREVIEW) {
                if (type == UeuxConstant.UPLOAD_JOB) {
                    if (selectDatas.size() == 0) {
                        tvUpload.setText("完成");
                    } else {
                        tvUpload.setText("完成(" + selectDatas.size() + ")");
                    }
                } else {
                    if (selectDatas.size() == 0) {
                        tvUpload.setText("上传");
                    } else {
                        tvUpload.setText("上传(" + selectDatas.size() + ")");
                    }
                }
                tvUpload.setEnabled(selectDatas.size() != 0);
            }
        } else if (v.getId() == EUExUtil.getResIdID("tv_upload")) {
            if (type == UeuxConstant.VIDEO) {
                if (indexMediaInfo != null) {
                    startUploadVideo(indexMediaInfo);
                }
            } else if (type == UeuxConstant.IMAGE_VIDEO || type == UeuxConstant.IMAGE) {
                List<MediaInfo> uploadDatas = new ArrayList<>();
                for (MediaInfo info : allDatas) {
                    if (selectDatas.contains(info.getPath())) {
                        uploadDatas.add(info);
                    }
                }
                startUploadImage(uploadDatas);
            } else if (type == UeuxConstant.UPLOAD_JOB) {
                Intent intent = new Intent();
                List<MediaInfo> uploadDatas = new ArrayList<>();
                for (MediaInfo info : allDatas) {
                    if (selectDatas.contains(info.getPath())) {
                        uploadDatas.add(info);
                    }
                }
                intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) uploadDatas);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if (type == UeuxConstant.UPLOAD_JOB_VIDEO_PREVIEW) {
                Intent intent = new Intent();
                List<MediaInfo> uploadDatas = new ArrayList<>();
                uploadDatas.add(indexMediaInfo);
                intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) uploadDatas);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (v.getId() == EUExUtil.getResIdID("iv_video")) {
            Intent it = new Intent();
            Uri uri = Uri.parse(indexMediaInfo.getPath());
            it.setData(uri);
            it.putExtra("waterMark",UeuxConstant.WATER_MARK);
            // The player is resolved by class name within this app's package, so this code has no
            // compile-time reference to it; the path is passed as the data URI.
            it.setClassName(this, "org.sytavik.wbpalmstar.plugin.uexvideo.VideoPlayerActivity");
            startActivity(it);
        }
    }

    /**
     * 重新上传
     */
    @Override
    protected void reUpload() {
        // Repeats the upload for the VIDEO and image types with a list rebuilt from the current
        // selectDatas; any other type does nothing beyond the super call.
        super.reUpload();
        if (type == UeuxConstant.VIDEO) {
            if (indexMediaInfo != null) {
                startUploadVideo(indexMediaInfo);
            }
        } else if (type == UeuxConstant.IMAGE || type == UeuxConstant.IMAGE_VIDEO) {
            List<MediaInfo> uploadDatas = new ArrayList<>();
            for (MediaInfo info : allDatas) {
                if (selectDatas.contains(info.getPath())) {
                    uploadDatas.add(info);
                }
            }
            startUploadImage(uploadDatas);
        }
    }

    @Override
    public void onBackPressed() {
        if (type != UeuxConstant.UPLOAD_JOB_VIDEO_PREVIEW && type != UeuxConstant.VIDEO) {
            Intent intent = new Intent();
            // Returns the selected paths with result code 100, except for a video's preview (types
            // 1 and 6), which has no check box. The cast holds because selectDatas is only ever
            // the ArrayList it was created as.
            intent.putStringArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<String>) selectDatas);
            setResult(100, intent);
        }
        // The result has to be set before super.onBackPressed() finishes the activity, or the
        // caller would not receive it.
        super.onBackPressed();
    }
}
