/*
 * Shows an album screen with the number of images and videos in MediaStore and a thumbnail for
 * each, and sends a tap on either entry to AllActivity with a type derived from the incoming one.
 * onCreate reads the type before binding views, and binds views before the two queries, because
 * the queries write into the bound TextViews and ImageViews. In the upload-job type the album is
 * replaced by the grid (start, then finish). Otherwise screenManager.popAllActivitys is called
 * before a fresh grid starts. onActivityResult closes the album for request 10000, or for request
 * 1000 when the result is RESULT_OK.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.MediaUtils;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.WaterMarkUtil;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "AlbumActivity";
    private ImageView ivBack;
    private TextView tvCancel;
    private ImageView ivPhoto;
    private ImageView ivVideo;
    private TextView tvPhotoNum;
    private TextView tvVideoNum;
    private LinearLayout llPhoto;
    private LinearLayout llVideo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_activity_album"));
        // type is inherited from BaseActivity and falls back to IMAGE_VIDEO when the launcher
        // passes none; only onClick reads it here.
        type = getIntent().getIntExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.IMAGE_VIDEO);
        initView();
        // Both queries must run after initView, since they write into tvPhotoNum, ivPhoto,
        // tvVideoNum and ivVideo.
        getNewPhoto();
        getNewVideo();
    }


    private void initView() {
        ivBack = findViewById(EUExUtil.getResIdID("iv_back"));
        ivBack.setOnClickListener(this);
        tvCancel = findViewById(EUExUtil.getResIdID("tv_cancel"));
        tvCancel.setOnClickListener(this);
        ivPhoto = findViewById(EUExUtil.getResIdID("iv_photo"));
        ivVideo = findViewById(EUExUtil.getResIdID("iv_video"));
        tvPhotoNum = findViewById(EUExUtil.getResIdID("tv_photo_num"));
        tvVideoNum = findViewById(EUExUtil.getResIdID("tv_video_num"));
        llPhoto = findViewById(EUExUtil.getResIdID("ll_photo"));
        llPhoto.setOnClickListener(this);
        llVideo = findViewById(EUExUtil.getResIdID("ll_video"));
        llVideo.setOnClickListener(this);

        // The watermark is drawn only when WATER_MARK is a non-empty string.
        if (!TextUtils.isEmpty(UeuxConstant.WATER_MARK)) {
            WaterMarkUtil.addWaterMark(this, UeuxConstant.WATER_MARK);
        }
    }

    @Override
    public void onClick(View view) {
        // The ids are looked up by name at runtime through EUExUtil, so they are compared in an
        // if-else chain rather than as switch cases.
        if (view.getId() == EUExUtil.getResIdID("iv_back")) {
            // Back finishes without setting a result, so a caller waiting on request 1000 gets
            // RESULT_CANCELED and stays open.
            finish();
        } else if (view.getId() == EUExUtil.getResIdID("tv_cancel")) {
            // Cancel reports RESULT_OK so that AllActivity, which opened this screen with request
            // 1000, closes as well.
            setResult(RESULT_OK);
            finish();
        } else if (view.getId() == EUExUtil.getResIdID("ll_photo")) {
            Intent intent = new Intent(this, AllActivity.class);
            if (type == UeuxConstant.UPLOAD_JOB) {
                // UPLOAD_JOB_IMAGE makes the grid load only photos and then switch its own type
                // back to UPLOAD_JOB.
                intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.UPLOAD_JOB_IMAGE);
                startActivity(intent);
                finish();
            } else {
                intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.IMAGE);
                screenManager.popAllActivitys();
                startActivity(intent);
            }
        } else if (view.getId() == EUExUtil.getResIdID("ll_video")) {
            Intent intent = new Intent(this, AllActivity.class);
            if (type == UeuxConstant.UPLOAD_JOB) {
                intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.UPLOAD_JOB_VIDEO);
                // The has-video flag is passed on so the grid can refuse a second video with a
                // toast instead of opening a preview.
                intent.putExtra(UeuxConstant.EXTRA_HAS_VIDEO, getIntent().getBooleanExtra(UeuxConstant.EXTRA_HAS_VIDEO, false));
                startActivity(intent);
                finish();
            } else {
                intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.VIDEO);
                screenManager.popAllActivitys();
                startActivity(intent);
            }
        }
    }

    private void getNewPhoto() {
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
        // The count covers every image row, and the first row is the newest because the query
        // orders by DATE_ADDED descending.
        tvPhotoNum.setText("（" + cursor.getCount() + "）");
        // an empty gallery has no row to read
        if (cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            Glide.with(this).load(path).placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul")).into(ivPhoto);
        }
        cursor.close();
    }

    private void getNewVideo() {
        String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED};
        // No sort order is given, so moveToLast below picks whichever row the provider returns
        // last, not necessarily the newest video.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        // This counts every video row, including ones the grid later drops for a zero duration or
        // a missing file, so the number can exceed the grid's video count.
        tvVideoNum.setText("（" + cursor.getCount() + "）");
        // no videos means no row to read
        if (cursor.moveToLast()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            Bitmap bitmap = MediaUtils.getVideoThumbnail(path, id);
            ivVideo.setImageBitmap(bitmap);
        }
        cursor.close();
    }

    public Bitmap getVideoThumbnail(String filePath) {
        //MediaMetadataRetriever 是android中定义好的一个类，提供了统一
        //的接口，用于从输入的媒体文件中取得帧和元数据；
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        //设置要获取缩略图的视频
        retriever.setDataSource(filePath);
        retriever.getEmbeddedPicture();
        //取得视频的一帧作为缩略图
        Bitmap bitmap = retriever.getFrameAtTime();
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for 10000 closes the album; RESULT_OK with the list is set only when the
        // returned intent carries a MediaInfo list.
        if (requestCode == 10000) {
            if (data != null) {
                ArrayList<MediaInfo> list = data.getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
                if (list != null) {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, data.getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA));
                    setResult(RESULT_OK, intent);
                }
            }
            finish();
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
