/*
 * Shows the MediaInfo list passed in the intent as a three-column grid where the user can drag to
 * reorder, swipe to drop an item, and check items for deletion, then sends the changes through
 * HttpManager. Save posts the whole list in its current order with new 1-based orders, while
 * delete posts only the checked items and removes them locally once the response reports errCode
 * 10000. The select list is shared by the touch callbacks and both response handlers, so each
 * change to it is followed by a positional adapter notification and a refresh of the delete button
 * through updataSelect. needUpdate records that a request succeeded, so leaving the screen sends
 * the edit broadcast before the finish broadcast.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter.EditAdapter;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnCheckListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnItemTouchCallbackListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.CustomItemTouchHelper;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.HttpManager;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.WaterMarkUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.view.DeleteDialog;

public class EditActivity extends BaseActivity implements View.OnClickListener, OnCheckListener {

    private final String TAG = "EditActivity";
    private RecyclerView recyclerView;
    private ImageView ivBack;
    private TextView tvSave;
    private TextView tvDel;
    /**
     * Replaced in onCreate by the intent's list; the touch callbacks and del() change it and then
     * notify the adapter by the same index, so positions here must match the adapter's.
     */
    private List<MediaInfo> select = new ArrayList<>();
    private EditAdapter adapter;
    private CustomItemTouchHelper itemTouchHelper;
    private DeleteDialog deleteDialog;
    /**
     * Set only when a save or delete response reports success; back navigation reads it to decide
     * whether to send the edit broadcast.
     */
    private boolean needUpdate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_activity_edit"));
        // The touch callbacks below check this for null before using it.
        select = getIntent().getParcelableArrayListExtra(UeuxConstant.EXTRA_DATA);
        initView();
    }

    private void initView() {
        recyclerView = findViewById(EUExUtil.getResIdID("recycler_view"));
        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        ivBack = findViewById(EUExUtil.getResIdID("iv_back"));
        ivBack.setOnClickListener(this);
        tvSave = findViewById(EUExUtil.getResIdID("tv_save"));
        tvSave.setOnClickListener(this);
        tvDel = findViewById(EUExUtil.getResIdID("tv_del"));
        tvDel.setOnClickListener(this);
        adapter = new EditAdapter(this, select);
        adapter.setListener(this);
        itemTouchHelper = new CustomItemTouchHelper(new OnItemTouchCallbackListener() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                if (select == null) {
                    return false;
                }
                // Swaps the backing entries before notifying, so the stored order matches what is
                // drawn; save() numbers items from this order.
                Collections.swap(select, source.getAdapterPosition(), target.getAdapterPosition());
                adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder source, int direction) {
                if (select != null) {
                    // The item is removed from the backing list first, so the adapter's count
                    // already matches when it animates the removal. A checked item leaves the
                    // selection with it.
                    adapter.getSelectMap().remove(select.get(source.getAdapterPosition()).getPath());
                    select.remove(source.getAdapterPosition());
                    adapter.notifyItemRemoved(source.getAdapterPosition());
                    // Refreshes the delete label, because the swiped item may have been checked.
                    updataSelect();
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // The watermark is drawn only when the shared constant holds non-empty text.
        if (!TextUtils.isEmpty(UeuxConstant.WATER_MARK)) {
            WaterMarkUtil.addWaterMark(this, UeuxConstant.WATER_MARK);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == EUExUtil.getResIdID("iv_back")) {
            // The edit broadcast goes out only after a successful request, and always before the
            // finish broadcast.
            if (needUpdate) {
                sendEditBroadcast();
            }
            sendFinishBroadcast();
            finish();
        } else if (v.getId() == EUExUtil.getResIdID("tv_save")) {
            save();
        } else if (v.getId() == EUExUtil.getResIdID("tv_del")) {
            // The dialog is built once and reused; the OK listener is set again on every open,
            // which replaces the previous one.
            if (deleteDialog == null) {
                deleteDialog = new DeleteDialog(this);
            }
            deleteDialog.getTvOk().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    del();
                }
            });
            // The prompt is built from the number of entries in the adapter's selection map.
            deleteDialog.setMessage(adapter.getSelectMap().size());
            deleteDialog.show();
        }
    }

    private void save() {
        // An empty list sends nothing and shows no progress dialog.
        if (select.size() > 0) {
            showUploadDialog();
            JSONArray array = new JSONArray();
            try {
                for (int i = 0; i < select.size(); i++) {
                    MediaInfo info = select.get(i);
                    JSONObject object = new JSONObject();
                    object.put("annexId", info.getAttenId());
                    object.put("bType", info.getAttenBType());
                    object.put("classId", UeuxConstant.CLASS_ID);
                    object.put("fileType", info.getAttenFType());
                    object.put("format", info.getAttenModel());
                    object.put("name", info.getAttenName());
                    // oldOrder carries the item's stored order and order its new slot, so an item
                    // dragged from third place to the front is sent with order "1" and its own
                    // earlier oldOrder.
                    object.put("oldOrder", info.getOrder());
                    // Evaluated left to right: the int addition happens first and the result is
                    // then turned into a string, so i = 0 gives "1", not "01".
                    object.put("order", i + 1 + "");
                    object.put("url", info.getPath());
                    object.put("size", "100");
                    object.put("videoCoverUrl", info.getVideoCoverUrl());
                    array.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dimissUploadDialog();
            }
            // On errCode 10000 the activity broadcasts, shows a toast and closes. Any other code
            // only shows a failure toast and keeps the screen open. onFinish closes the progress
            // dialog on both paths.
            HttpManager.editDynamics(array, new SimpleResponseListener<JSONObject>() {
                @Override
                public void onSucceed(int what, Response<JSONObject> response) {
                    super.onSucceed(what, response);
                    Log.i(TAG, "-----onSucceed = " + response.get());
                    try {
                        // The body must hold a "state" object with an int "errCode"; if either is
                        // missing, a JSONException is thrown and caught below, and a parse-error
                        // toast is shown.
                        JSONObject obj = response.get().getJSONObject("state");
                        int errCode = obj.getInt("errCode");
                        if (errCode == 10000) {
                            needUpdate = true;
                            sendEditBroadcast();
                            sendFinishBroadcast();
                            Toast.makeText(EditActivity.this, "编辑成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(EditActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(EditActivity.this, "解析异常", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailed(int what, Response<JSONObject> response) {
                    super.onFailed(what, response);
                    Toast.makeText(EditActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish(int what) {
                    super.onFinish(what);
                    dimissUploadDialog();
                }
            });
        }
    }

    /**
     * Membership comes from each MediaInfo's isCheck flag, not from the adapter's map, and each
     * checked item is sent as annexId, classId and oldOrder. The local list stays untouched until
     * the server reports success.
     */
    private void del() {
        showUploadDialog();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < select.size(); i++) {
                MediaInfo info = select.get(i);
                if (select.get(i).isCheck()) {
                    JSONObject object = new JSONObject();
                    object.put("annexId", info.getAttenId());
                    object.put("classId", UeuxConstant.CLASS_ID);
                    object.put("oldOrder", info.getOrder());
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dimissUploadDialog();
        }
        HttpManager.delDynamics(array, new SimpleResponseListener<JSONObject>() {
            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                super.onSucceed(what, response);
                Log.i(TAG, "-----onSucceed = " + response.get());
                try {
                    JSONObject obj = response.get().getJSONObject("state");
                    int errCode = obj.getInt("errCode");
                    if (errCode == 10000) {
                        needUpdate = true;
                        Toast.makeText(EditActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        // Removing while iterating moves the next item into slot t, so t-- makes
                        // the loop look at that slot again. With checked items at 1 and 2, index 1
                        // is removed, t drops to 0 and rises back to 1, which now holds the former
                        // item 2.
                        for (int t = 0; t < select.size(); t++) {
                            if (select.get(t).isCheck()) {
                                adapter.getSelectMap().remove(select.get(t).getPath());
                                select.remove(t);
                                adapter.notifyItemRemoved(t);
                                t--;
                                // Runs after each removal, so the label ends up showing whatever
                                // checked count remains.
                                updataSelect();
                            }
                        }
                        // With no items left, Save is disabled and recoloured, matching save()'s
                        // own no-op on an empty list.
                        if (select.size() == 0) {
                            tvSave.setEnabled(false);
                            tvSave.setTextColor(Color.parseColor("#AFD6FF"));
                        } else {
                            tvSave.setEnabled(true);
                            tvSave.setTextColor(Color.parseColor("#38ACFF"));
                        }
                    } else {
                        Toast.makeText(EditActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EditActivity.this, "解析异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                super.onFailed(what, response);
                Toast.makeText(EditActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish(int what) {
                super.onFinish(what);
                dimissUploadDialog();
            }
        });
    }

    @Override
    public void onCheck(int position, boolean isCheck) {
        updataSelect();
    }

    private void updataSelect() {
        // Zero checked shows the plain disabled label; otherwise the count is appended, so 2
        // checked gives "删除(2)".
        if (adapter.getSelectSize() == 0) {
            tvDel.setEnabled(false);
            tvDel.setText("删除");
        } else {
            tvDel.setEnabled(true);
            tvDel.setText("删除(" + adapter.getSelectSize() + ")");
        }
    }

    @Override
    public void onBackPressed() {
        // Follows the same broadcast order as the back icon in onClick.
        if (needUpdate) {
            sendEditBroadcast();
        }
        sendFinishBroadcast();
        finish();
    }
}
