/*
 * Grid picker that lists device images, videos or both from MediaStore, newest first, with
 * selection, preview and upload actions. initView is the one setup path: onCreate and onNewIntent
 * both call it, and onNewIntent clears the lists first. It picks the queries from type, sorts the
 * merged all list and builds a new AllAdapter over it. The adapter holds the selection. onCheck
 * updates the upload button from the adapter's count, and onClick passes adapter.getSelect() to
 * PreviewActivity, to the caller, or to startUploadImage. Results come back from PreviewActivity
 * on request 100 and from AlbumActivity on request 1000.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter.AllAdapter;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnCheckListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnItemClickListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.WaterMarkUtil;

public class AllActivity extends BaseActivity implements View.OnClickListener, OnCheckListener {

    private final String TAG = "AlbumActivity";
    /**
     * The same request code is used for the preview opened by a video tap and for the preview
     * button, so onActivityResult treats both alike.
     */
    private final int REQUEST_CODE = 100;

    private RecyclerView recyclerView;
    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvPreview;
    private TextView tvUpload;
    /**
     * photos and videos hold one kind each; all is their merge and is the list the adapter shows,
     * so grid positions index into all.
     */
    private List<MediaInfo> photos = new ArrayList<>();
    private List<MediaInfo> videos = new ArrayList<>();
    private List<MediaInfo> all = new ArrayList<>();
    private List<MediaInfo> select = new ArrayList<>();
    private AllAdapter adapter;
    private JSONArray saveJson;
    /**
     * Read once in onCreate, with a default of 9, and not re-read in onNewIntent.
     */
    private int maxSelectNum;
    /**
     * Set only in the SINGLE_IMAGE branch of initView; it is passed to the adapter and drops the
     * count from the upload button label.
     */
    private boolean single;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_activity_all"));
        type = getIntent().getIntExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.IMAGE_VIDEO);
        maxSelectNum = getIntent().getIntExtra(UeuxConstant.EXTRA_MAX_SELECT_NUM, 9);
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        type = intent.getIntExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.IMAGE_VIDEO);
        // getPhoto and getVideo append to these lists, so without clearing them the rebuilt grid
        // would show every item twice.
        photos.clear();
        videos.clear();
        all.clear();
        initView();
    }

    private void initView() {
        recyclerView = findViewById(EUExUtil.getResIdID("recycler_view"));
        // Three columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        ivBack = findViewById(EUExUtil.getResIdID("iv_back"));
        tvTitle = findViewById(EUExUtil.getResIdID("tv_title"));
        ivBack.setOnClickListener(this);
        tvCancel = findViewById(EUExUtil.getResIdID("tv_cancel"));
        tvCancel.setOnClickListener(this);
        tvPreview = findViewById(EUExUtil.getResIdID("tv_preview"));
        tvPreview.setOnClickListener(this);
        tvUpload = findViewById(EUExUtil.getResIdID("tv_upload"));
        tvUpload.setOnClickListener(this);

        // Each type picks which MediaStore tables are read; when both are read, photos are
        // appended before videos and the sort below orders the merged list.
        if (type == UeuxConstant.IMAGE_VIDEO){
            getPhoto();
            getVideo();
            tvTitle.setText("所有照片和视频");
        }else if (type == UeuxConstant.VIDEO){
            getVideo();
            tvTitle.setText("所有视频");
        }else if (type == UeuxConstant.IMAGE){
            tvTitle.setText("所有照片");
            getPhoto();
        }else if (type == UeuxConstant.SINGLE_IMAGE){
            tvTitle.setText("所有照片");
            getPhoto();
            single = true;
            ivBack.setVisibility(View.GONE);
        }else if (type == UeuxConstant.UPLOAD_JOB){
            getPhoto();
            getVideo();
            tvTitle.setText("所有照片和视频");
            tvUpload.setText("完成");
            tvUpload.setEnabled(false);
        }else if (type == UeuxConstant.UPLOAD_JOB_VIDEO){
            getVideo();
            tvTitle.setText("所有视频");
            // The narrowed upload types are folded into UPLOAD_JOB after loading, so onClick,
            // onCheck and onActivityResult only need to test UPLOAD_JOB.
            type = UeuxConstant.UPLOAD_JOB;
        }else if (type == UeuxConstant.UPLOAD_JOB_IMAGE){
            getPhoto();
            tvTitle.setText("所有照片");
            type = UeuxConstant.UPLOAD_JOB;
        }
        // Sorts newest first by add time. Example: with times 100 and 200, compare(100-item,
        // 200-item) returns 200 - 100 = 100, which is positive, so the 200 item comes first.
        Collections.sort(all, new Comparator<MediaInfo>() {
            @Override
            public int compare(MediaInfo mediaInfo, MediaInfo t1) {
                return (int) (t1.getAddTime() - mediaInfo.getAddTime());
            }
        });
        // A new adapter is built on every initView, so after onNewIntent any selection held by the
        // old adapter is gone.
        adapter = new AllAdapter(this, all);
        adapter.setSingle(single);
        adapter.setMaxSelectNum(maxSelectNum);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                MediaInfo info = all.get(position);
                if (info.getType() == 1){
                    if (getIntent().getBooleanExtra(UeuxConstant.EXTRA_HAS_VIDEO, false)){
                        showToast("最多只能选择一个视频");
                    }else {
                        // getVideo appends in provider order, so videos is sorted here to match
                        // the grid order; info is the same object as in videos, which lets indexOf
                        // find its position in the list that is sent.
                        Collections.sort(videos, new Comparator<MediaInfo>() {
                            @Override
                            public int compare(MediaInfo mediaInfo, MediaInfo t1) {
                                return (int) (t1.getAddTime() - mediaInfo.getAddTime());
                            }
                        });
                        Intent intent = new Intent(AllActivity.this, PreviewActivity.class);
                        // Upload jobs get a separate preview type; other modes open the preview as
                        // plain VIDEO.
                        intent.putExtra(UeuxConstant.EXTRA_TYPE, type == UeuxConstant.UPLOAD_JOB ? UeuxConstant.UPLOAD_JOB_VIDEO_PREVIEW : UeuxConstant.VIDEO);
                        intent.putExtra(UeuxConstant.EXTRA_INDEX, videos.indexOf(info));
                        // The cast holds because videos is created as an ArrayList.
                        intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) videos);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }
            }
        });

        if (!TextUtils.isEmpty(UeuxConstant.WATER_MARK)) {
            WaterMarkUtil.addWaterMark(this, UeuxConstant.WATER_MARK);
        }
    }

    private void getPhoto() {
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
        // Rows come newest first, and each becomes a MediaInfo with type 0.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
        while (cursor.moveToNext()) {
            if (photos == null) {
                photos = new ArrayList<>();
            }
            MediaInfo info = new MediaInfo();
            info.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
            info.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
            info.setAddTime(Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED))));
            // 0 marks an image; the grid's click listener opens a preview only for type 1.
            info.setType(0);
            photos.add(info);
        }
        cursor.close();
        all.addAll(photos);
    }

    private void getVideo() {
        String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED};
        // No sort order is given here, since all is sorted in initView and videos is sorted again
        // before a preview.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        while (cursor.moveToNext()) {
            if (videos == null) {
                videos = new ArrayList<>();
            }
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            // Videos with a zero or empty duration, or whose file no longer exists, are left out
            // of the grid.
            if (duration > 0){
                File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                if (file.exists()) {
                    MediaInfo info = new MediaInfo();
                    info.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                    info.setPath(file.getPath());
                    info.setAddTime(Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))));
                    info.setType(1);
                    info.setDuration(duration);
                    String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    // One extra query per video finds its stored thumbnail; when no thumbnail row
                    // exists, thumbPath stays unset.
                    Cursor thumbCursor = this.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
                    if (thumbCursor.moveToFirst()) {
                        String path = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        info.setThumbPath(path);
                    }
                    thumbCursor.close();
                    videos.add(info);
                }
            }
        }
        cursor.close();
        // Only videos that passed the duration and file checks are merged into all.
        all.addAll(videos);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == EUExUtil.getResIdID("iv_back")) {
            // The album is opened for request 1000 with the current type, which is already
            // UPLOAD_JOB in every upload mode; a RESULT_OK from its cancel button closes this grid
            // too.
            Intent intent = new Intent(this, AlbumActivity.class);
            intent.putExtra(UeuxConstant.EXTRA_TYPE, type);
            intent.putExtra(UeuxConstant.EXTRA_MAX_SELECT_NUM, getIntent().getIntExtra(UeuxConstant.EXTRA_MAX_SELECT_NUM, 9));
            startActivityForResult(intent, 1000);
        } else if (view.getId() == EUExUtil.getResIdID("tv_cancel")) {
            finish();
        } else if (view.getId() == EUExUtil.getResIdID("tv_preview")) {
            List<MediaInfo> list = adapter.getSelect();
            // The preview needs at least one checked item; with none selected, only a toast is
            // shown.
            if (list.size() == 0) {
                Toast.makeText(this, "请选择要预览的文件", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, PreviewActivity.class);
                intent.putExtra(UeuxConstant.EXTRA_TYPE, type);
                intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) list);
                startActivityForResult(intent, REQUEST_CODE);
            }
        } else if (view.getId() == EUExUtil.getResIdID("tv_upload")) {
            // An upload job returns the checked items to the caller with RESULT_OK instead of
            // uploading them here.
            if (type == UeuxConstant.UPLOAD_JOB){
                List<MediaInfo> list = adapter.getSelect();
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) list);
                setResult(RESULT_OK, intent);
                finish();
            }else {
                // The upload itself is done by startUploadImage in BaseActivity, using the
                // adapter's current selection.
                startUploadImage(adapter.getSelect());
            }
        }
    }

    @Override
    protected void reUpload() {
        super.reUpload();
        startUploadImage(adapter.getSelect());
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // Result 100 is accepted only outside upload jobs; for upload jobs only RESULT_OK is
            // handled.
            if (resultCode == RESULT_OK || (resultCode == 100 && type != UeuxConstant.UPLOAD_JOB)) {
                if (data != null) {
                    // In mode 5 a confirmed preview ends the picker and forwards the preview's
                    // list. Other modes receive a string list back with result 100 when the
                    // preview is left with back, and use it to restore the grid selection.
                    if (type == UeuxConstant.UPLOAD_JOB){
                        ArrayList<MediaInfo> list = data.getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
                        if (list != null) {
                            Intent intent = new Intent();
                            intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, data.getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA));
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }else {
                        adapter.setSelect(data.getStringArrayListExtra(UeuxConstant.EXTRA_DATA));
                    }
                }
            }
        }else if (requestCode == 1000){
            if (resultCode == RESULT_OK) {
               finish();
            }
        }
    }

    @Override
    public void onCheck(int position, boolean isCheck) {
        if (type == UeuxConstant.UPLOAD_JOB){
            if (adapter.getSelectSize() == 0) {
                tvUpload.setText("完成");
                tvUpload.setEnabled(false);
            } else {
                if (single) {
                    tvUpload.setText("完成");
                } else {
                    tvUpload.setText("完成(" + adapter.getSelectSize() + ")");
                }
                tvUpload.setEnabled(true);
            }
        }else {
            if (adapter.getSelectSize() == 0) {
                tvUpload.setText("上传");
                tvUpload.setEnabled(false);
            } else {
                if (single) {
                    tvUpload.setText("上传");
                } else {
                    tvUpload.setText("上传(" + adapter.getSelectSize() + ")");
                }
                tvUpload.setEnabled(true);
            }
        }
    }
}
