/*
 * Runs the screen where a user writes a job with a title, text and up to nine attachments, then
 * saves it through the base-class upload path or moves on to a preview. onCreate reads a JSON
 * extra into static settings in UeuxConstant, may request a saved draft, and then initView wires
 * the views that the draft callback later fills. The list datas is shared with the grid adapter
 * and normally ends with an add tile of type -1 while fewer than nine attachments are held; the
 * enable checks, picker limit and upload all depend on that tile. Results from the picker and the
 * preview screen are merged into the list in onActivityResult, after which the grid is re-measured
 * and the next and save buttons are re-evaluated.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter.UploadJobAdapter;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnItemClickListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.HttpManager;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.Utils;

/**
 * Implements the click listener itself, so back, save and next share one onClick that branches on
 * the view id.
 */
public class UploadJobActivity extends BaseActivity implements View.OnClickListener {
    ImageView ivBack;
    TextView tvTitle;
    TextView tvSave;
    TextView tvNext;
    LinearLayout llRecyclerView;
    RecyclerView recyclerView;
    EditText etTitle;
    EditText etContent;
    /**
     * Passed by reference to UploadJobAdapter, so changes made here and in the adapter act on the
     * same list; the last entry is the add tile of type -1 while there is room for more.
     */
    private List<MediaInfo> datas = new ArrayList<>();
    private UploadJobAdapter uploadJobAdapter;
    /**
     * Set by the add-tile scan and reset right after the picker is launched, so each tap works it
     * out again.
     */
    private boolean hasVideo;
    /**
     * Cap on attachments, counted without the add tile; a list holding this many attachments has
     * no tile.
     */
    private int maxSelectImg = 9;
    /**
     * Launch values: status 10 or 20 loads a draft, and command 1 or status 20 hides saving and
     * skips the leave-without-saving prompt.
     */
    private String status;
    private String command;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_activity_upload_job"));
        try {
            // Any getString on a missing key throws, which skips the rest of this block, including
            // the reads of status and command.
            JSONObject json = new JSONObject(getIntent().getStringExtra(UeuxConstant.EXTRA_DATA));
            Log.d("UploadJobActivity", "-------params = " + json.toString());
            // Stored in static fields, so these session values outlive this activity and stay
            // until the next launch overwrites them.
            UeuxConstant.TOKEN = json.getString("token");
            UeuxConstant.HOST = json.getString("host");
            UeuxConstant.CLASS_TASK_ID = json.getString("classTaskId");
            UeuxConstant.TASK_ID = json.getString("taskId");
            UeuxConstant.USER_ID = json.getString("userId");
            UeuxConstant.USER_TYPE = json.getString("userType");
            // waterMark is optional; when it is absent or JSON null the previous static value
            // stays.
            if (!json.isNull("waterMark")) {
                UeuxConstant.WATER_MARK = json.getString("waterMark");
            }
            status=json.getString("status");
            // Only these two statuses fetch a saved draft; the progress dialog is closed in
            // onFinish, which runs after both success and failure.
            if (status.equals("10")||status.equals("20")) {
                showUploadDialog();
                HttpManager.draft(new SimpleResponseListener<String>() {
                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        super.onSucceed(what, response);
                        Log.i("dd", "-------------onSucceed = " + response.get());
                        try {
                            // The callback uses etTitle, recyclerView, uploadJobAdapter and
                            // tvNext, which are assigned only in initView, so it has to run after
                            // onCreate returns.
                            JSONObject json = new JSONObject(response.get());
                            // Only errCode 10000 counts as success; any other code leaves the form
                            // empty.
                            if (json.getJSONObject("state").getInt("errCode") == 10000) {
                                JSONObject body = json.getJSONObject("body");
                                title = body.getString("taskName");
                                etTitle.setText(title);
                                content = body.getString("taskContent");
                                etContent.setText(content);
                                List<MediaInfo> newData = new Gson().fromJson(body.getJSONArray("attachList").toString(),
                                        new TypeToken<List<MediaInfo>>() {
                                        }.getType());
                                // An empty attachList, or a first entry with no path, leaves the
                                // grid holding only the add tile.
                                if (newData.size() > 0 && !Utils.isEmpty(newData.get(0).getPath())) {
                                    // A draft that fills the cap gets no "add" tile.
                                    if (newData.size() >= maxSelectImg) {
                                        datas.clear();
                                        datas.addAll(newData);
                                    } else {
                                        // Inserting at index 0 keeps the existing add tile last;
                                        // for example, three draft items give [a, b, c, tile].
                                        datas.addAll(0, newData);
                                    }
                                    // Swaps in a layout manager that measures its own height from
                                    // the row count, so the grid takes room for every row. For
                                    // example, 7 items over 5 spans give 7/5 = 1, plus 1 for the
                                    // remainder, so 2 rows, each of item height plus 10dp. Until
                                    // the adapter reports a positive item height, or on any
                                    // exception, the default measure is used.
                                    GridLayoutManager gridLayoutManager = new GridLayoutManager(UploadJobActivity.this, 5) {
                                        @Override
                                        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                                            try {
                                                if (uploadJobAdapter != null && uploadJobAdapter.getItemHeight() > 0) {
                                                    int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                                                    int measuredHeight = uploadJobAdapter.getItemHeight() + EUExUtil.dipToPixels(10);
                                                    int line = uploadJobAdapter.getItemCount() / getSpanCount();
                                                    if (uploadJobAdapter.getItemCount() % getSpanCount() > 0)
                                                        line++;
                                                    setMeasuredDimension(measuredWidth, measuredHeight * line);
                                                } else {
                                                    super.onMeasure(recycler, state, widthSpec, heightSpec);
                                                }
                                            } catch (Exception e) {
                                                super.onMeasure(recycler, state, widthSpec, heightSpec);
                                            }
                                        }
                                    };
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    uploadJobAdapter.notifyDataSetChanged();
                                    // The texts were set before the attachments arrived.
                                    tvNext.setEnabled(etTitle.getText().toString().trim().length() > 0 && ((datas.get(0).getType() != -1) || (etContent.getText().toString().trim().length() > 0)));
                                    tvSave.setEnabled(tvNext.isEnabled());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        super.onFailed(what, response);
                        // A failure is only logged; the form stays blank and editable.
                        Log.i("dd", "-------------onFailed = " + response.get());
                    }

                    @Override
                    public void onFinish(int what) {
                        super.onFinish(what);
                        dimissUploadDialog();
                    }
                });
            }
            command = json.getString("command");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the draft request has been sent; that request's callback depends on the views
        // assigned here.
        initView();
    }

    private void initView() {
        ivBack = findViewById(EUExUtil.getResIdID("iv_back"));
        ivBack.setOnClickListener(this);
        tvTitle = findViewById(EUExUtil.getResIdID("tv_title"));
        tvSave = findViewById(EUExUtil.getResIdID("tv_save"));
        tvSave.setOnClickListener(this);
        // Saving is hidden for command 1 and for status 20; onClick uses the same test to skip the
        // save prompt.
        if (command.equals("1")||status.equals("20")){
            tvSave.setVisibility(View.GONE);
        }
        tvNext = findViewById(EUExUtil.getResIdID("tv_next"));
        tvNext.setOnClickListener(this);
        llRecyclerView = findViewById(EUExUtil.getResIdID("ll_recycler_view"));
        recyclerView = findViewById(EUExUtil.getResIdID("recycler_view"));
        etTitle = findViewById(EUExUtil.getResIdID("et_title"));
        etContent = findViewById(EUExUtil.getResIdID("et_content"));
        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Worked out again on every edit, because the button state depends on both text
                // fields and on datas.
                tvNext.setEnabled(etTitle.getText().toString().trim().length() > 0 && ((datas.get(0).getType() != -1) || (etContent.getText().toString().trim().length() > 0)));
                tvSave.setEnabled(tvNext.isEnabled());
            }
        });
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tvNext.setEnabled(etTitle.getText().toString().trim().length() > 0 && ((datas.get(0).getType() != -1) || (etContent.getText().toString().trim().length() > 0)));
                tvSave.setEnabled(tvNext.isEnabled());

                // Content is capped at 3000 characters: the text is cut back and the cursor moved
                // to the end. setText fires this watcher again, but the length is then 3000, so it
                // does not loop.
                if (etContent.getText().length() > 3000) {
                    showToast("最多只能输入3000字");
                    etContent.setText(etContent.getText().toString().substring(0, 3000));
                    etContent.setSelection(etContent.getText().length());
                }
            }
        });
        // Adds the add tile before the adapter is built, so datas is not empty when the watchers
        // first read datas.get(0).
        MediaInfo info = new MediaInfo();
        info.setType(-1);
        datas.add(info);
        // A plain grid at first; the self-measuring manager is installed only once attachments
        // arrive.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        uploadJobAdapter = new UploadJobAdapter(this, datas);
        recyclerView.setAdapter(uploadJobAdapter);
        uploadJobAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                MediaInfo info = datas.get(position);
                // Tapping the add tile opens the picker; tapping any other tile opens a viewer for
                // that entry.
                if (info.getType() == -1) {
                    // Scans the current attachments for a video so the picker can be told one is
                    // present. Remote paths count by an .mp4 suffix or attenFType 20, local ones
                    // by an .mp4 suffix or type 1.
                    for (MediaInfo data : datas) {
                        if (data.getType() == -1) {
                            continue;
                        }
                        if (data.getPath().startsWith("http")) {
                            if (data.getPath().endsWith(".mp4") || data.getAttenFType().equals("20")) {
                                hasVideo = true;
                                break;
                            }
                        } else {
                            if (data.getPath().endsWith(".mp4") || data.getType() == 1) {
                                hasVideo = true;
                                break;
                            }
                        }
                    }
                    Intent intent = new Intent(UploadJobActivity.this, AllActivity.class);
                    intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.UPLOAD_JOB);
                    intent.putExtra(UeuxConstant.EXTRA_HAS_VIDEO, hasVideo);
                    // The remaining slots exclude the tile: for example, 4 attachments plus the
                    // tile give size 5, so 9 - 4 = 5 more may be picked.
                    intent.putExtra(UeuxConstant.EXTRA_MAX_SELECT_NUM, maxSelectImg - (datas.size() - 1));
                    // The cast holds because datas is created as an ArrayList; the whole list,
                    // tile included, is sent.
                    intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) datas);
                    startActivityForResult(intent, UeuxConstant.REQUEST_CODE_UPLOAD_JOB);
                    // Reset so the next tap starts from false; the picker has already received the
                    // value.
                    hasVideo = false;
                    return;
                }
                // PDF and mp3 entries are recognised by attenModel or by path suffix; only the
                // path is compared case-insensitively.
                if (info.getAttenModel().equals("pdf") || info.getPath().toLowerCase().endsWith("pdf")) {
                    openPDF(info.getAttenName(), info.getPath());
                } else if (info.getAttenModel().equals("mp3") || info.getPath().toLowerCase().endsWith("mp3")) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("title", info.getAttenName());
                        json.put("attenUrl", info.getPath());
                        // playMusic takes a one-element array holding the JSON with title and
                        // attenUrl.
                        String[] params = {json.toString()};
                        playMusic(params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Builds a preview list of entries with attenFType 20 or 40 or type 0 or 1,
                    // and moves position down once for each skipped entry before the tapped one.
                    // For example, with [pdf, img, img] tapped at 2, the pdf at 0 is skipped and
                    // position becomes 1, which is the second image in the preview list.
                    List<MediaInfo> data = new ArrayList<>();
                    int tapped = position;
                    for (int i = 0; i < datas.size(); i++) {
                        MediaInfo mediaInfo = datas.get(i);
                        if (mediaInfo.getAttenFType().equals("20") || mediaInfo.getAttenFType().equals("40") || mediaInfo.getType() == 0 || mediaInfo.getType() == 1) {
                            data.add(mediaInfo);
                        } else {
                            if (tapped > i)
                                position--;
                        }
                    }
                    if (data.size() > 0) {
                        Intent intent = new Intent(UploadJobActivity.this, PreviewActivity.class);
                        intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.H5_PREVIEW);
                        // Clamps to the last preview entry when the tapped entry was not
                        // previewable and lay past the entries that were kept.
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

            @Override
            public void onDel(int position) {
                // After a delete, a full list with no tile gets one back: for example, 9 items
                // become 8, the last is not the tile, so a tile is appended and inserted into the
                // grid.
                if (datas.size()<maxSelectImg&&datas.get(datas.size() - 1).getType() != -1) {
                    MediaInfo info = new MediaInfo();
                    info.setType(-1);
                    datas.add(info);
                    uploadJobAdapter.notifyItemInserted(datas.size() - 1);
                }
                tvNext.setEnabled(etTitle.getText().toString().trim().length() > 0 && ((datas.get(0).getType() != -1) || (etContent.getText().toString().trim().length() > 0)));
                tvSave.setEnabled(tvNext.isEnabled());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Leaving an editable form that passes the enable rule asks whether to save first;
        // otherwise the screen just closes.
        if (view.getId()==EUExUtil.getResIdID("iv_back")){
            if (!command.equals("1")&&!status.equals("20")&&tvNext.isEnabled()){
                showDialog();
            }else {
                finish();
            }
        }else if(view.getId()==EUExUtil.getResIdID("tv_save")){
            upload();
        }else if(view.getId()==EUExUtil.getResIdID("tv_next")){
            // Next hands the texts and datas, including any trailing tile, to PreviewJobActivity
            // without waiting for a result.
            Intent intent=new Intent(this,PreviewJobActivity.class);
            intent.putExtra(UeuxConstant.EXTRA_TITLE,etTitle.getText().toString());
            intent.putExtra(UeuxConstant.EXTRA_CONTENT,etContent.getText().toString());
            intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA,(ArrayList<? extends Parcelable>) datas);
            startActivity(intent);
        }
    }

    /**
     * Bottom sheet with save, leave-without-saving and cancel; save dismisses the sheet before it
     * uploads.
     */
    private void showDialog(){
        final Dialog dialog = new Dialog(this, EUExUtil.getResStyleID("bottom_dialog"));
        View root = getLayoutInflater().inflate(EUExUtil.getResLayoutID("ueuxfileupload_bottom_dialog"), null);
        TextView tvSave=root.findViewById(EUExUtil.getResIdID("tv_save"));
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                upload();
            }
        });
        TextView tvNotSave=root.findViewById(EUExUtil.getResIdID("tv_not_save"));
        tvNotSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        TextView tvCancel=root.findViewById(EUExUtil.getResIdID("tv_cancel"));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(root);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow!=null){
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(EUExUtil.getResStyleID("dialog_animation")); // 添加动画
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.x = 0; // 新位置X坐标
            lp.y = 0; // 新位置Y坐标
            lp.width = getResources().getDisplayMetrics().widthPixels; // 宽度
            // Measuring with zero specs, which means UNSPECIFIED, gives the content's natural
            // height, and that becomes the window height; the width spans the screen.
            root.measure(0, 0);
            lp.height = root.getMeasuredHeight();
            lp.alpha = 9f; // 透明度
            dialogWindow.setAttributes(lp);
        }
        dialog.show();
    }

    @Override
    protected void reUpload() {
        super.reUpload();
        upload();
    }

    /**
     * Sets the base-class fields actionType, title and content before uploadJobFile runs. It works
     * on a copy, so dropping the trailing tile does not remove it from the grid.
     */
    private void upload() {
        actionType=10;
        title=etTitle.getText().toString();
        content=etContent.getText().toString();
        List<MediaInfo>uploadData=new ArrayList<>();
        uploadData.addAll(datas);
        if (uploadData.get(uploadData.size()-1).getType() == -1){
            uploadData.remove(uploadData.size()-1);
        }
        uploadJobFile(uploadData);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are merged whatever the resultCode; a null intent still refreshes the
        // grid and the buttons.
        if (requestCode == UeuxConstant.REQUEST_CODE_UPLOAD_JOB) {
            if (data != null) {
                List<MediaInfo> newDatas = data.getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
                if (newDatas != null) {
                    // Inserting at size - 1 puts new entries just before the tile, which this path
                    // assumes is last. If the total then exceeds 9, the tile is dropped: for
                    // example, 4 items plus the tile plus 5 new give 10 entries, the tile goes,
                    // and 9 attachments remain.
                    datas.addAll(datas.size() - 1, newDatas);
                    if (datas.size() > maxSelectImg && datas.get(datas.size() - 1).getType() == -1) {
                        datas.remove(datas.size() - 1);
                    }
                } else {
                    // Without a list, the picker may return a single entry under EXTRA_INFO, which
                    // goes before the tile with the same cap check.
                    MediaInfo mediaInfo = data.getParcelableExtra(UeuxConstant.EXTRA_INFO);
                    if (mediaInfo != null) {
                        datas.add(datas.size() - 1, mediaInfo);
                        if (datas.size() > maxSelectImg && datas.get(datas.size() - 1).getType() == -1) {
                            datas.remove(datas.size() - 1);
                        }
                    }
                }
            }
            // The same self-measuring grid as in the draft callback, rebuilt so the height follows
            // the new row count.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5) {
                @Override
                public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                    try {
                        if (uploadJobAdapter != null && uploadJobAdapter.getItemHeight() > 0) {
                            int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                            int measuredHeight = uploadJobAdapter.getItemHeight() + EUExUtil.dipToPixels(10);
                            int line = uploadJobAdapter.getItemCount() / getSpanCount();
                            if (uploadJobAdapter.getItemCount() % getSpanCount() > 0)
                                line++;
                            setMeasuredDimension(measuredWidth, measuredHeight * line);
                        } else {
                            super.onMeasure(recycler, state, widthSpec, heightSpec);
                        }
                    } catch (Exception e) {
                        super.onMeasure(recycler, state, widthSpec, heightSpec);
                    }
                }
            };
            recyclerView.setLayoutManager(gridLayoutManager);
            uploadJobAdapter.notifyDataSetChanged();
            tvNext.setEnabled(etTitle.getText().toString().trim().length() > 0 && ((datas.get(0).getType() != -1) || (etContent.getText().toString().trim().length() > 0)));
            tvSave.setEnabled(tvNext.isEnabled());
        }else if (requestCode==UeuxConstant.REQUEST_CODE_UPLOAD_JOB_PREVIEW && resultCode==RESULT_OK){
            datas.clear();
            if (data!=null){
                List<MediaInfo> newDatas = data.getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
                if (newDatas!=null){
                    datas.addAll(newDatas);
                    // The tile is added back when there is room and the first entry is not type 1;
                    // a first entry of type 1 leaves no tile.
                    if (newDatas.size()<maxSelectImg&&datas.get(0).getType()!=1){
                        MediaInfo info=new MediaInfo();
                        info.setType(-1);
                        datas.add(info);
                    }
                }else{
                    // With no list, a single EXTRA_INFO entry is kept, or only the tile when that
                    // is absent too.
                    MediaInfo mediaInfo = data.getParcelableExtra(UeuxConstant.EXTRA_INFO);
                    if (mediaInfo==null){
                        MediaInfo info=new MediaInfo();
                        info.setType(-1);
                        datas.add(info);
                    }else {
                        datas.add(mediaInfo);
                    }
                }
            }else {
                // A missing intent leaves just the tile, so the enable rule sees no attachments.
                MediaInfo info=new MediaInfo();
                info.setType(-1);
                datas.add(info);
            }
            // Rebuilt again so the measured height fits the replaced list before the buttons are
            // re-evaluated.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5) {
                @Override
                public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                    try {
                        if (uploadJobAdapter != null && uploadJobAdapter.getItemHeight() > 0) {
                            int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                            int measuredHeight = uploadJobAdapter.getItemHeight() + EUExUtil.dipToPixels(10);
                            int line = uploadJobAdapter.getItemCount() / getSpanCount();
                            if (uploadJobAdapter.getItemCount() % getSpanCount() > 0)
                                line++;
                            setMeasuredDimension(measuredWidth, measuredHeight * line);
                        } else {
                            super.onMeasure(recycler, state, widthSpec, heightSpec);
                        }
                    } catch (Exception e) {
                        super.onMeasure(recycler, state, widthSpec, heightSpec);
                    }
                }
            };
            recyclerView.setLayoutManager(gridLayoutManager);
            uploadJobAdapter.notifyDataSetChanged();
            tvNext.setEnabled(etTitle.getText().toString().trim().length() > 0 && ((datas.get(0).getType() != -1) || (etContent.getText().toString().trim().length() > 0)));
            tvSave.setEnabled(tvNext.isEnabled());
        }

    }
}
