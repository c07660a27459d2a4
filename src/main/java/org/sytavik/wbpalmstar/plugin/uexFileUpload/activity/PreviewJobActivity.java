/*
 * Shows a read-only preview of an upload job before it is submitted: the title and content from
 * the launching intent, the current time, and a five-column grid of the attached media. Tapping an
 * item opens a PDF, plays an mp3, or opens PreviewActivity over the image and video subset. Submit
 * asks for confirmation, and then upload fills the inherited title, content and actionType fields
 * and hands the list to uploadJobFile. reUpload runs the same path again. initView must run after
 * datas is loaded, because the adapter and the click handler both read it.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter.UploadJobAdapter;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnItemClickListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.Utils;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.view.SubmitDialog;

public class PreviewJobActivity extends BaseActivity implements View.OnClickListener {
    TextView    tvBack;
    TextView    tvSubmit;
    TextView    tvTitle;
    TextView    tvContent;
    TextView    tvTime;
    RecyclerView recyclerView;

    /**
     * Media list from the intent, shared by the adapter, the click handler and upload. It stays
     * null if the extra is absent.
     */
    private List<MediaInfo> datas;
    private UploadJobAdapter uploadJobAdapter;
    private SubmitDialog submitDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_activity_preview_job"));
        datas = getIntent().getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
        // Drop a trailing placeholder entry of type -1
        if (datas != null && !datas.isEmpty() && datas.get(datas.size() - 1).getType() == -1) {
            datas.remove(datas.size() - 1);
        }
        initView();
    }

    private void initView() {
        tvBack = findViewById(EUExUtil.getResIdID("tv_back"));
        tvBack.setOnClickListener(this);

        tvSubmit = findViewById(EUExUtil.getResIdID("tv_submit"));
        tvSubmit.setOnClickListener(this);

        tvTitle = findViewById(EUExUtil.getResIdID("tv_title"));

        tvTime = findViewById(EUExUtil.getResIdID("tv_time"));

        tvTime.setText(Utils.getNowTime());
        tvTitle.setText(getIntent().getStringExtra(UeuxConstant.EXTRA_TITLE));

        tvContent = findViewById(EUExUtil.getResIdID("tv_content"));
        tvContent.setText(getIntent().getStringExtra(UeuxConstant.EXTRA_CONTENT));

        recyclerView = findViewById(EUExUtil.getResIdID("recycler_view"));
        // Five columns. The anonymous subclass replaces measuring so the RecyclerView is as tall
        // as all its rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5) {
            // Size the grid to show every row at once
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                try {
                    // Until the adapter reports a positive item height, the default measure is
                    // used.
                    if (uploadJobAdapter == null || uploadJobAdapter.getItemHeight() <= 0) {
                        super.onMeasure(recycler, state, widthSpec, heightSpec);
                        return;
                    }
                    int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                    // Each row is one item height plus 10dp. For example, 7 items over 5 spans
                    // give 7/5 = 1 with remainder 2, so 2 rows and a height of 2 × (itemHeight +
                    // 10dp).
                    int measuredHeight = uploadJobAdapter.getItemHeight() + EUExUtil.dipToPixels(10);
                    int line = uploadJobAdapter.getItemCount() / getSpanCount();
                    if (uploadJobAdapter.getItemCount() % getSpanCount() > 0) {
                        line = line + 1;
                    }
                    setMeasuredDimension(measuredWidth, measuredHeight * line);
                } catch (Exception e) {
                    super.onMeasure(recycler, state, widthSpec, heightSpec);
                }
            }
        };
        recyclerView.setLayoutManager(gridLayoutManager);
        uploadJobAdapter = new UploadJobAdapter(this, datas);
        // The preview is read-only, so the adapter is set with canDel false.
        uploadJobAdapter.setCanDel(false);
        recyclerView.setAdapter(uploadJobAdapter);
        uploadJobAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                MediaInfo info = datas.get(position);
                // The model string is checked first, then the path suffix in lower case, so either
                // one can pick the PDF or mp3 branch.
                if (info.getAttenModel().equals("pdf") || info.getPath().toLowerCase().endsWith("pdf")) {
                    openPDF(info.getAttenName(), info.getPath());
                } else if (info.getAttenModel().equals("mp3") || info.getPath().toLowerCase().endsWith("mp3")) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("title", info.getAttenName());
                        json.put("attenUrl", info.getPath());
                        playMusic(new String[]{json.toString()});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    List<MediaInfo> data = new ArrayList<>();
                    // Builds the subset of items that have attenFType "20" or "40", or type 0 or
                    // 1. Each excluded item before the tapped one lowers position by one, so
                    // position becomes an index into the subset. With [image, doc, image] and a
                    // tap on 2, the doc at 1 is skipped and position becomes 1, the second image.
                    int tapped = position;
                    for (int i = 0; i < datas.size(); i++) {
                        MediaInfo mediaInfo = datas.get(i);
                        if (mediaInfo.getAttenFType().equals("20") || mediaInfo.getAttenFType().equals("40") || mediaInfo.getType() == 0 || mediaInfo.getType() == 1) {
                            data.add(mediaInfo);
                        } else {
                            if (tapped > i) {
                                position--;
                            }
                        }
                    }

                    // When nothing in the list is previewable, nothing is launched.
                    if (data.size() > 0) {
                        Intent intent = new Intent(PreviewJobActivity.this, PreviewActivity.class);
                        intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.H5_PREVIEW);
                        // If the tapped item was itself excluded, position can point past the
                        // subset. With [image, doc] and a tap on 1, position stays 1 against a
                        // size of 1, so it is clamped to the last index, 0.
                        if (position >= data.size()) {
                            intent.putExtra(UeuxConstant.EXTRA_INDEX, data.size() - 1);
                        } else {
                            intent.putExtra(UeuxConstant.EXTRA_INDEX, position);
                        }
                        intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) data);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == EUExUtil.getResIdID("tv_back")) {
            finish();
        } else if (v.getId() == EUExUtil.getResIdID("tv_submit")) {
            // The dialog is created on first use and then reused.
            if (submitDialog == null) {
                submitDialog = new SubmitDialog(this);
            }
            submitDialog.show();
            // The OK listener is set again on every show and replaces the earlier one, so one
            // confirm leads to one upload.
            submitDialog.getOKView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitDialog.dismiss();
                    upload();
                }
            });
        }
    }

    /**
     * The inherited fields must be set before uploadJobFile is called. Title and content are read
     * back from the text views, not from the intent.
     */
    private void upload() {
        actionType = 20;
        title = tvTitle.getText().toString();
        content = tvContent.getText().toString();
        uploadJobFile(datas);
    }

    /**
     * After the base class's reUpload, the whole upload path runs again with the same datas list.
     */
    @Override
    protected void reUpload() {
        super.reUpload();
        upload();
    }
}
