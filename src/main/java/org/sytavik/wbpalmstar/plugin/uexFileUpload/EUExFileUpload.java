/*
 * Connects JavaScript calls from a web view to native Android screens for picking, previewing and
 * editing media and for submitting a job, and sends results back to JavaScript. Each entry method
 * reads a JSON string from parm[0], stores host, token, class id and watermark in static fields on
 * UeuxConstant, and starts an activity. selectFile, editClassAnnex and submitJob register one
 * shared local broadcast receiver, but preview does not. Broadcast actions are turned into
 * JavaScript callbacks built by callBackPluginJs. The receiver stays registered until an
 * unregister broadcast arrives.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yanzhenjie.nohttp.NoHttp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.AllActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.EditActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.PreviewActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.UploadJobActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;

public class EUExFileUpload extends EUExBase {

    private static final String TAG = "EUExFileUpload";

    /**
     * JavaScript function names passed to callJs by the receiver; callBackPluginJs calls each one
     * only when it evaluates truthy in the page.
     */
    public static final String F_CALLBACK_SUBMIT_JOB_HANDLE = "uexFileUpload.submitJobHandle";
    public static final String F_CALLBACK_SOLA_IMAGE_UPLOAD_SUCCESS = "uexFileUpload.solaImageUploadSuccess";
    public static final String F_CALLBACK_DISSMISS_EDIT_CLASS_ANNEX = "uexFileUpload.dismissEditClassAnnexController";
    public static final String F_CALLBACK_SAVE_CLASS_ANNEX_SUCCESS = "uexFileUpload.saveClassAnnexSuccess";

    /**
     * Null means no receiver is registered; registreReceiver checks this to avoid registering
     * twice, and the unregister action sets it back to null.
     */
    private BroadcastReceiver receiver;

    public EUExFileUpload(Context context, EBrowserView view) {
        super(context, view);

        // Runs on every construction, so the NoHttp library is set up with this plugin's context.
        NoHttp.initialize(context);
    }

    @Override
    protected boolean clean() {
        // Does no cleanup, so the receiver is not removed here; only the unregister broadcast
        // removes it.
        return false;
    }

    public void selectFile(String[] parm) {
        Log.d(TAG, "-------params = " + parm[0]);
        // Registers before parsing, so the receiver stays registered even when the JSON below
        // fails.
        registreReceiver();
        try {
            JSONObject jsonObject = new JSONObject(parm[0]);
            // classId and waterMark are optional: if they are missing or JSON null, the values
            // from an earlier call are kept. host and token are required, and getString throws
            // when they are absent, which skips the activity launch after the optional fields may
            // already have changed.
            if (!jsonObject.isNull("classId")) {
                UeuxConstant.CLASS_ID = jsonObject.getString("classId");
            }
            if (!jsonObject.isNull("waterMark")) {
                UeuxConstant.WATER_MARK = jsonObject.getString("waterMark");
            }
            UeuxConstant.HOST = jsonObject.getString("host");
            UeuxConstant.TOKEN = jsonObject.getString("token");
            // org.json accepts true or the string "true"; true selects IMAGE_VIDEO and false
            // selects SINGLE_IMAGE.
            boolean isMore = jsonObject.getBoolean("isMore");
            Intent intent = new Intent(mContext, AllActivity.class);
            if (isMore) {
                intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.IMAGE_VIDEO);
            } else{
                intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.SINGLE_IMAGE);
            }
            mContext.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "-------JSONException = " + e.getMessage());
        }
    }

    public void preview(String[] parm){
        Intent intent = new Intent(mContext, PreviewActivity.class);
        try {
            JSONObject jsonObject = new JSONObject(parm[0]);
            if (!jsonObject.isNull("waterMark")) {
                UeuxConstant.WATER_MARK = jsonObject.getString("waterMark");
            }
            // order arrives as a string and is trimmed before parsing, so " 2 " gives index 2; a
            // non-numeric value raises NumberFormatException, which the JSONException catch does
            // not handle.
            int index = Integer.valueOf(jsonObject.getString("order").trim());
            // For a List target Gson builds an ArrayList, which the ArrayList cast on the next
            // line relies on.
            List<MediaInfo> mediaInfos = new Gson().fromJson(jsonObject.getJSONArray("annexList").toString(), new TypeToken<List<MediaInfo>>() {}.getType());
            intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) mediaInfos);
            intent.putExtra(UeuxConstant.EXTRA_TYPE, UeuxConstant.H5_PREVIEW);
            intent.putExtra(UeuxConstant.EXTRA_INDEX, index);
            mContext.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs whether or not parsing succeeded, because it sits outside the try.
        Log.d(TAG, "-------params = " + parm[0]);
    }

    public void editClassAnnex(String[] parm) {
        registreReceiver();
        Log.i(TAG, "-------params = " + parm[0]);
        try {
            JSONObject jsonObject = new JSONObject(parm[0]);
            // token is read first, so a missing token aborts before classId, waterMark or host are
            // updated.
            UeuxConstant.TOKEN = jsonObject.getString("token");
            if (!jsonObject.isNull("classId")) {
                UeuxConstant.CLASS_ID = jsonObject.getString("classId");
            }
            if (!jsonObject.isNull("waterMark")) {
                UeuxConstant.WATER_MARK = jsonObject.getString("waterMark");
            }
            UeuxConstant.HOST = jsonObject.getString("host");
            List<MediaInfo> mediaInfos = new Gson().fromJson(jsonObject.getJSONArray("annexList").toString(), new TypeToken<List<MediaInfo>>() {}.getType());

            Intent intent = new Intent(mContext, EditActivity.class);
            intent.putExtra(UeuxConstant.EXTRA_TYPE, 3);
            intent.putParcelableArrayListExtra(UeuxConstant.EXTRA_DATA, (ArrayList<? extends Parcelable>) mediaInfos);
            mContext.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "-------JSONException = " + parm[0]);
            Log.i(TAG, "-------JSONException = " + e.getMessage());
        }
    }

    public void submitJob(String[] parm) {
        Intent intent = new Intent(mContext, UploadJobActivity.class);
        // The raw parameter string is handed to the activity unparsed, and no static fields are
        // set here.
        intent.putExtra(UeuxConstant.EXTRA_DATA, parm[0]);
        mContext.startActivity(intent);
        Log.d(TAG, "-------params = " + parm[0]);

        registreReceiver();
    }

    private void registreReceiver() {
        // Guards against a second registration, since each entry method calls this on every use.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        JSONObject jsonObject = new JSONObject();
                        try {

                            // Each action maps to one callback: the image action forwards its
                            // EXTRA_DATA string, and the save, edit and job actions send an empty
                            // string.
                            if (!TextUtils.isEmpty(action) && UeuxConstant.ACTION_LOCAL_SOLA_IMAGE.equals(action)) {
                                Log.i(TAG, "-------solaimage = " + intent.getStringExtra(UeuxConstant.EXTRA_DATA));
                                callJs(F_CALLBACK_SOLA_IMAGE_UPLOAD_SUCCESS, intent.getStringExtra(UeuxConstant.EXTRA_DATA));

                            } else if (!TextUtils.isEmpty(action) && UeuxConstant.ACTION_LOCAL_SAVE.equals(action)) {
                                Log.i(TAG, "-------save");
                                callJs(F_CALLBACK_SAVE_CLASS_ANNEX_SUCCESS, "");
                            } else if (!TextUtils.isEmpty(action) && UeuxConstant.ACTION_LOCAL_EDIT.equals(action)) {
                                Log.i(TAG, "-------update");
                                callJs(F_CALLBACK_DISSMISS_EDIT_CLASS_ANNEX, "");
                            } else if (!TextUtils.isEmpty(action) && UeuxConstant.ACTION_JOB.equals(action)) {
                                Log.i(TAG, "-------job pageload");
                                callJs(F_CALLBACK_SUBMIT_JOB_HANDLE, "");
                            } else if (!TextUtils.isEmpty(action) && UeuxConstant.ACTION_LOCAL_UNREGISTER.equals(action) && receiver != null) {
                                // Removing the receiver and nulling the field lets the next entry
                                // call register a fresh one.
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                                receiver = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(UeuxConstant.ACTION_LOCAL_SOLA_IMAGE);
            filter.addAction(UeuxConstant.ACTION_LOCAL_SAVE);
            filter.addAction(UeuxConstant.ACTION_LOCAL_EDIT);
            filter.addAction(UeuxConstant.ACTION_LOCAL_UNREGISTER);
            filter.addAction(UeuxConstant.ACTION_JOB);
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        }
    }

    /**
     * Escapes backslashes first, then quotes and line breaks, so the data stays inside the
     * single-quoted literal. For example, data a'b and name f give javascript:if(f){f('a\'b');}.
     * Null data becomes the text null in quotes, and methodName is inserted unescaped.
     */
    public void callBackPluginJs(String methodName, String jsonData) {
        // Escape the data so it stays inside the single-quoted JS string literal
        String safeData = jsonData == null ? null : jsonData.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The if guard skips the call when the named function is falsy, for example an undefined
        // property of an existing object.
        String js = "javascript:if(" + methodName + "){" + methodName
                + "('" + safeData + "');}";
        onCallback(js);
    }

    /**
     * Forwards unchanged to callBackPluginJs; the receiver's callbacks go through here.
     */
    public void callJs(String jsCallback, String obj) {
        callBackPluginJs(jsCallback, obj);
    }
}
