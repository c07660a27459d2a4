/*
 * Static helpers that build NoHttp requests on UeuxConstant.HOST plus a path per call, with
 * "?token=" and the token appended. Each request goes to the shared AsyncRequestExecutor. The JSON
 * calls POST a body as application/json and parse a JSON object back. Uploads POST a multipart
 * form with a timestamp "key" field and binary parts. The draft call is a GET whose path is
 * formatted from ID constants. The constants are read at call time, so they must be set first, and
 * results come back only through the listener.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

import android.graphics.Bitmap;

import com.yanzhenjie.nohttp.BasicBinary;
import com.yanzhenjie.nohttp.BitmapBinary;
import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.AsyncRequestExecutor;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpManager {
    public static final String TAG = "HttpManager";
    /**
     * 上传作业
     *
     * @param params
     * @param listener
     */
    public static void postJob(JSONObject params, SimpleResponseListener<JSONObject> listener) {
        // The path constant must not carry its own query string, since "?token=" is appended
        // straight after it.
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(UeuxConstant.HOST + UeuxConstant.JOB + "?token=" + UeuxConstant.TOKEN, RequestMethod.POST);
        // The body is the JSON text from params.toString().
        request.setDefineRequestBody(params.toString(), "application/json");
        // Every call in this class passes 0 as the request id, so a listener shared across calls
        // cannot tell them apart by it.
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }

    /**
     * Same shape as postJob, but sends a JSON array to the SAVE path.
     */
    public static void postDynamics(JSONArray params, SimpleResponseListener<JSONObject> listener){
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(UeuxConstant.HOST + UeuxConstant.SAVE + "?token=" + UeuxConstant.TOKEN, RequestMethod.POST);
        request.setDefineRequestBody(params.toString(), "application/json");
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }

    /**
     * 获取草稿
     *
     * @param listener
     */
    public static void draft(SimpleResponseListener<String> listener) {
        // String.format fills DRAFT's placeholders in order: CLASS_TASK_ID, TASK_ID, USER_ID,
        // USER_TYPE. Extra arguments are ignored, and a missing one throws
        // MissingFormatArgumentException.
        Request<String> request = NoHttp.createStringRequest(UeuxConstant.HOST + String.format(UeuxConstant.DRAFT, UeuxConstant.CLASS_TASK_ID, UeuxConstant.TASK_ID, UeuxConstant.USER_ID,UeuxConstant.USER_TYPE) + "?token=" + UeuxConstant.TOKEN, RequestMethod.GET);
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }

    /**
     * 上传多张图片
     *
     * @param files
     */
    public static void uploadImages(List<File> files, SimpleResponseListener<String> listener) {
        Request<String> request = NoHttp.createStringRequest( UeuxConstant.HOST + UeuxConstant.UPLOAD_IMAGE + "?token=" + UeuxConstant.TOKEN, RequestMethod.POST);
        // Milliseconds at the moment the request is built.
        request.add("key", System.currentTimeMillis());
        request.setMultipartFormEnable(true);//设置以表单的提交方式
        request.setParamsEncoding("utf-8");
        request.setAcceptLanguage("en");
        // One part per file, named by file name, so two files with the same name give two parts
        // under one name. An empty list sends only the key field.
        for (File file : files) {
            BasicBinary bb = new FileBinary(file, file.getName(), "application/octet-stream");
            request.add(file.getName(), bb);
        }
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }

    /**
     * 上传图片
     *
     * @param bitmap
     * @param path
     */
    public static void uploadImages(File path, Bitmap bitmap, SimpleResponseListener<String> listener) {
        Request<String> request = NoHttp.createStringRequest( UeuxConstant.HOST + UeuxConstant.UPLOAD_IMAGE + "?token=" + UeuxConstant.TOKEN, RequestMethod.POST);
        request.add("key", System.currentTimeMillis());
        request.setMultipartFormEnable(true);//设置以表单的提交方式
        request.setParamsEncoding("utf-8");
        request.setAcceptLanguage("en");
        // Only the File's name is used, never its content, so "/sdcard/a.png" sends the bitmap as
        // "a.png.jpg".
        BasicBinary bb = new BitmapBinary(bitmap, path.getName() + ".jpg");
        request.add(path.getName() + ".jpg", bb);
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }


    /**
     * 上传视频
     *
     * @param f
     */
    public static void uploadVideo(File f, SimpleResponseListener<String> listener) {
        Request<String> request = NoHttp.createStringRequest( UeuxConstant.HOST + UeuxConstant.UPLOAD_VIDEO + "?token=" + UeuxConstant.TOKEN, RequestMethod.POST);
        request.add("key", System.currentTimeMillis());
        request.setMultipartFormEnable(true);//设置以表单的提交方式
        request.setParamsEncoding("utf-8");
        request.setAcceptLanguage("en");
        // ".mp4" is always appended, so "clip.mp4" is sent as "clip.mp4.mp4".
        BasicBinary bb = new FileBinary(f, f.getName() + ".mp4", "application/octet-stream");
        request.add(f.getName() + ".mp4", bb);
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }

    /**
     * Edit and delete match postDynamics and differ only in the path constant.
     */
    public static void editDynamics(JSONArray params, SimpleResponseListener<JSONObject> listener) {
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(UeuxConstant.HOST + UeuxConstant.EDIT + "?token=" + UeuxConstant.TOKEN, RequestMethod.POST);
        request.setDefineRequestBody(params.toString(), "application/json");
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }

    public static void delDynamics(JSONArray params, SimpleResponseListener<JSONObject> listener) {
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(UeuxConstant.HOST + UeuxConstant.DEL + "?token=" + UeuxConstant.TOKEN, RequestMethod.POST);
        request.setDefineRequestBody(params.toString(), "application/json");
        AsyncRequestExecutor.INSTANCE.execute(0, request, listener);
    }

}
