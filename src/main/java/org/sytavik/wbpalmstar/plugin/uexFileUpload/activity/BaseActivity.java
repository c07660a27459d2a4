/*
 * Compresses picked images and videos, uploads them, and posts the result either as a class
 * dynamic or as a homework save or submit; it also opens PDFs from a cached download. Images are
 * compressed one at a time from a queue of tasks, where each success posts the next, and are then
 * uploaded in one request. A video is compressed on a worker thread and handed back to the main
 * looper through videoHandler; its cover thumbnail and then the video itself are uploaded. For
 * homework, uploadJobFile sets the first mp4 aside, jobCompressImages splits the rest into remote
 * and local entries, and setJobData merges everything back in order before postJob. A blocking
 * upload dialog stays up throughout, each failure swaps it for a retry dialog that calls reUpload,
 * and success is announced through local broadcasts before ScreenManager pops its activities.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.iceteck.silicompressorr.SiliCompressor;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.download.SimpleDownloadListener;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.UploadInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.HttpManager;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.MediaUtils;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.MyMusicPlayer;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.ScreenManager;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.UeuxConstant;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.view.UploadDialog;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.view.UploadErrorDialog;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Subclasses fill title, content, actionType and type, may override onHandleMessage and reUpload,
 * and start a flow through startUploadImage, startUploadVideo, uploadJobFile, postContent or
 * openPDF; the dialogs, job lists, video index and compressed-file path are shared fields of this
 * instance.
 */
public class BaseActivity extends Activity {
    private final String TAG = "BaseActivity";
    /**
     * Set in onCreate, where this activity is pushed; popAllActivitys is called on it after a
     * successful post.
     */
    protected ScreenManager screenManager;
    /**
     * Written as "classId" into every dynamic entry built by uploadImage and uploadDynamicVideo.
     */
    protected String classId = UeuxConstant.CLASS_ID;
    /**
     * Compared with UeuxConstant.SINGLE_IMAGE in uploadImage to choose between returning one image
     * URL and posting a dynamic.
     */
    protected int type;
    /**
     * videoHandler message codes: success carries the compressed path in obj, the upload type in
     * arg1 and the MediaInfo under EXTRA_DATA; error carries nothing.
     */
    private final int COMPRESS_VIDEO_SUCCESS = 1;
    private final int COMPRESS_VIDEO_ERROR = 2;
    /**
     * Carried in arg1 so the handler knows whether a compressed video belongs to a dynamic or to
     * homework.
     */
    protected final int UPLOAD_TYPE_DYNAMIC = 100;
    protected final int UPLOAD_TYPE_JOB = 101;
    /**
     * Sent as "action" by setJobData and also picks the retry dialog texts and the success toast.
     */
    protected int actionType = -1; // 10保存 20提交
    /**
     * Sent as "title" and "content" in both homework bodies.
     */
    protected String title;
    protected String content;

    // 提交作业中被筛选出来的视频
    private MediaInfo jobVideoInfo;
    // 视频文件index
    private int jobVideoIndex = -1;

    /**
     * Bound to the main looper so results from the compression thread reach dialogs and network
     * calls on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler videoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Subclasses see every message first, before the built-in handling below.
            onHandleMessage(msg);
            switch (msg.what) {
                case COMPRESS_VIDEO_SUCCESS:
                    MediaInfo mediaInfo = msg.getData().getParcelable(UeuxConstant.EXTRA_DATA);
                    File videoFile = new File((String) msg.obj);
                    // Any arg1 other than UPLOAD_TYPE_DYNAMIC is treated as homework.
                    if (msg.arg1 == UPLOAD_TYPE_DYNAMIC) {
                        uploadDynamicVideo(mediaInfo, videoFile);
                    } else {
                        // Images still left in jobMediaInfos are compressed and uploaded first and
                        // the video follows from jobCompressImages; with none left the video goes
                        // up alone.
                        if (!jobMediaInfos.isEmpty()) {
                            jobCompressImages(jobMediaInfos, mediaInfo, videoFile);
                        } else {
                            uploadJobVideo(null, mediaInfo, videoFile);
                        }
                    }
                    break;

                case COMPRESS_VIDEO_ERROR:
                    showUploadErrorDialog();
                    break;
            }
        }
    };

    /**
     * Registering with ScreenManager lets popAllActivitys close this screen along with the others
     * after a successful post.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenManager = ScreenManager.getInstance();
        screenManager.pushActivity(this);
    }

    private MyMusicPlayer musicPlayer;

    /**
     * The player is built on first use and reused for later calls.
     */
    public void playMusic(String[] params) {
        if (musicPlayer == null) {
            musicPlayer = new MyMusicPlayer(this);
        }
        musicPlayer.playMusic(params);
    }

    /**
     * Empty hook called for each videoHandler message.
     */
    protected void onHandleMessage(Message msg) {

    }

    /**
     * The retry dialog is built once and kept; its texts come from actionType only at that first
     * build, and for values other than 10 or 20 the dialog keeps its own texts. The retry button
     * dismisses it and calls reUpload, so the flow restarts only if a subclass overrides that
     * hook.
     */
    protected void showUploadErrorDialog() {
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
        if (uploadErrorDialog == null) {
            uploadErrorDialog = new UploadErrorDialog(this);
            if (actionType == 10) {
                uploadErrorDialog.setContentText("保存草稿失败");
                uploadErrorDialog.setUploadText("重新保存");
            } else if (actionType == 20) {
                uploadErrorDialog.setContentText("提交失败");
                uploadErrorDialog.setUploadText("重新提交");
            }
            uploadErrorDialog.setCancelable(false);
            uploadErrorDialog.getReUpload().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dimissUploadErrorDialog();
                    reUpload();
                }
            });
        }
        if (!uploadErrorDialog.isShowing()) {
            uploadErrorDialog.show();
        }
    }

    /**
     * Empty hook run by the retry button.
     */
    protected void reUpload() {

    }

    protected UploadDialog uploadDialog;

    /**
     * Built once, non-cancelable and reused; it is not shown while the activity is finishing, so
     * no window is opened for a closing screen.
     */
    protected void showUploadDialog() {
        if (uploadDialog == null) {
            uploadDialog = new UploadDialog(this);
            uploadDialog.setCancelable(false);
        }
        if (!uploadDialog.isShowing() && !isFinishing()) {
            uploadDialog.show();
        }
    }

    protected void dimissUploadDialog() {
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
    }

    protected UploadErrorDialog uploadErrorDialog;

    protected void dimissUploadErrorDialog() {
        if (uploadErrorDialog != null) {
            uploadErrorDialog.dismiss();
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty list does nothing and shows no dialog.
     */
    protected void startUploadImage(List<MediaInfo> mediaInfos) {
        if (!mediaInfos.isEmpty()) {
            showUploadDialog();
            compressImages(mediaInfos);
        }
    }

    /**
     * The video is compressed first; the upload and dynamic post follow from videoHandler.
     */
    protected void startUploadVideo(MediaInfo mediaInfo) {
        showUploadDialog();
        compressVideo(UPLOAD_TYPE_DYNAMIC, mediaInfo);
    }

    // 提交作业的文件
    protected void uploadJobFile(List<MediaInfo> mediaInfos) {
        // Works on a copy in jobMediaInfos, so the caller's list still holds the video. An empty
        // list posts the homework at once with no new attachments and without the progress dialog.
        if (!mediaInfos.isEmpty()) {
            jobVideoInfo = null;
            jobMediaInfos.clear();
            jobMediaInfos.addAll(mediaInfos);
            showUploadDialog();
            // 先筛选出视频文件上传
            for (int i = 0; i < mediaInfos.size(); i++) {
                MediaInfo mediaInfo = mediaInfos.get(i);
                // Only the first entry of type 1 whose path ends in "mp4" is set aside; later ones
                // stay in jobMediaInfos with the images.
                if (mediaInfo.getType() == 1 && mediaInfo.getPath().endsWith("mp4")) {
                    jobVideoInfo = mediaInfo;
                    jobVideoIndex = i;
                    // Removing at i hits the same entry because jobMediaInfos was just filled with
                    // the same items in the same order, and the loop stops after one removal.
                    // jobVideoIndex keeps the original position so setJobData can put the video
                    // back there.
                    jobMediaInfos.remove(i);
                    break;
                }
            }
            // With a video, images wait until compression reports back through videoHandler;
            // without one, jobMediaInfos cannot be empty here because the input was not.
            if (jobVideoInfo != null) {
                compressVideo(UPLOAD_TYPE_JOB, jobVideoInfo);
            } else {
                if (!jobMediaInfos.isEmpty()) {
                    jobCompressImages(jobMediaInfos, null, null);
                }
            }
        } else {
            setJobData(null, null);
        }
    }

    /**
     * Uploads the thumbnail first to get a cover URL, then the compressed video, and passes the
     * first video result, carrying that cover, together with the image results to setJobData. The
     * MediaInfo id must be a decimal integer string, or Integer.valueOf throws before any request
     * is made. Each failing step shows the retry dialog.
     */
    private void uploadJobVideo(List<UploadInfo> imageInfos, MediaInfo mediaInfo, File videoFile) {
        Bitmap bitmap = MediaUtils.getVideoThumbnail(mediaInfo.getPath(), Integer.valueOf(mediaInfo.getId()));
        HttpManager.uploadImages(videoFile, bitmap, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                Log.i(TAG, "----videoCoverUrl onSucceed = " + response.get());
                try {
                    List<UploadInfo> uploadInfos = new Gson().fromJson(response.get(), new TypeToken<List<UploadInfo>>() {
                    }.getType());
                    if (uploadInfos != null) {
                        // An empty cover list throws IndexOutOfBoundsException here, which the
                        // catch below turns into the retry dialog.
                        String videoCoverUrl = uploadInfos.get(0).getUrl();
                        HttpManager.uploadVideo(videoFile, new SimpleResponseListener<String>() {
                            @Override
                            public void onSucceed(int what, Response<String> response) {
                                Log.i(TAG, "----onSucceed = " + response.get());
                                try {
                                    List<UploadInfo> uploadInfos = new Gson().fromJson(response.get(), new TypeToken<List<UploadInfo>>() {
                                    }.getType());
                                    if (uploadInfos != null) {
                                        // As with the cover, an empty list or an answer that is
                                        // no list throws and is caught below.
                                        UploadInfo info = uploadInfos.get(0);
                                        info.setCoverUrl(videoCoverUrl);
                                        setJobData(imageInfos, info);
                                    } else {
                                        showUploadErrorDialog();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showUploadErrorDialog();
                                }
                            }

                            @Override
                            public void onFailed(int what, Response<String> response) {
                                showUploadErrorDialog();
                                Log.i(TAG, "----onFailed = " + response.toString());
                            }
                        });
                    } else {
                        showUploadErrorDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showUploadErrorDialog();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                super.onFailed(what, response);
                showUploadErrorDialog();
            }

            @Override
            public void onFinish(int what) {
                super.onFinish(what);
                // The thumbnail is recycled once the cover request ends, whatever its outcome, so
                // it must not be used after that.
                bitmap.recycle();
            }
        });
    }

    /**
     * Builds the homework body and posts it. Attachments go in this order: remote ones first, then
     * the uploaded images with the video put back at its original index, or appended at the end.
     */
    private void setJobData(List<UploadInfo> imageInfos, UploadInfo videoInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", UeuxConstant.USER_ID);
            json.put("classTaskId", UeuxConstant.CLASS_TASK_ID);
            json.put("userId", UeuxConstant.USER_ID);
            json.put("taskId", UeuxConstant.TASK_ID);
            json.put("userType", UeuxConstant.USER_TYPE);
            json.put("title", title);
            json.put("content", content);
            json.put("action", actionType);
            JSONArray saveJson = new JSONArray();
            // Remote entries keep their own type, mode and name; only those with mode "mp4" also
            // get a cover URL.
            if (!httpData.isEmpty()) {
                for (MediaInfo info : httpData) {
                    JSONObject jsonObject = new JSONObject();
                    // The mode must be non-null, since equals on null throws NullPointerException,
                    // which the JSONException catch does not handle.
                    if (info.getAttenModel().equals("mp4")) {
                        jsonObject.put("videoCoverUrl", info.getVideoCoverUrl());
                    }
                    jsonObject.put("attenFType", info.getAttenFType());  // "自定义类型 20-视频 40-图片"
                    jsonObject.put("attenMode", info.getAttenModel());
                    jsonObject.put("attenName", info.getAttenName());
                    jsonObject.put("attenUrl", info.getPath());
                    saveJson.put(jsonObject);
                }
            }
            if (imageInfos != null) {
                for (int i = 0; i < imageInfos.size(); i++) {
                    UploadInfo info = imageInfos.get(i);
                    JSONObject jsonObject = new JSONObject();
                    if (videoInfo != null) {
                        // The position counts remote entries ahead of the uploaded images.
                        // Example: picking [remote A, local B, video V, local C] gives
                        // jobVideoIndex 2, httpData [A] and images [B, C]; at i = 1, 1 + 1 = 2, so
                        // V is written before C and the list reads A, B, V, C.
                        if (jobVideoIndex == (httpData.size() + i)) {
                            Log.i(TAG, "-------jobVideoIndex = " + jobVideoIndex);
                            jsonObject.put("attenFType", 20);  // "自定义类型 20-视频 40-图片"
                            jsonObject.put("attenMode", videoInfo.getSuffix());
                            jsonObject.put("attenName", videoInfo.getFilename());
                            jsonObject.put("attenUrl", videoInfo.getUrl());
                            jsonObject.put("videoCoverUrl", videoInfo.getCoverUrl());
                            saveJson.put(jsonObject);
                            // A fresh object keeps the image fields from overwriting the video
                            // entry just added.
                            jsonObject = new JSONObject();
                            // Resetting to -1 marks the video as placed, so the end append below
                            // is skipped.
                            jobVideoIndex = -1;
                        }
                    }
                    jsonObject.put("attenFType", 40);  // "自定义类型 20-视频 40-图片"
                    jsonObject.put("attenMode", info.getSuffix());
                    jsonObject.put("attenName", info.getFilename());
                    jsonObject.put("attenUrl", info.getUrl());
                    saveJson.put(jsonObject);
                }
                // 视频位于所有图片之后时追加到末尾
                if (videoInfo != null && jobVideoIndex != -1) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("attenFType", 20);  // "自定义类型 20-视频 40-图片"
                    jsonObject.put("attenMode", videoInfo.getSuffix());
                    jsonObject.put("attenName", videoInfo.getFilename());
                    jsonObject.put("attenUrl", videoInfo.getUrl());
                    jsonObject.put("videoCoverUrl", videoInfo.getCoverUrl());
                    saveJson.put(jsonObject);
                    jobVideoIndex = -1;
                }
            } else {
                // With no image results the video is the only new attachment after the remote
                // ones.
                if (videoInfo != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("attenFType", 20);  // "自定义类型 20-视频 40-图片"
                    jsonObject.put("attenMode", videoInfo.getSuffix());
                    jsonObject.put("attenName", videoInfo.getFilename());
                    jsonObject.put("attenUrl", videoInfo.getUrl());
                    jsonObject.put("videoCoverUrl", videoInfo.getCoverUrl());
                    saveJson.put(jsonObject);
                    jobVideoIndex = -1;
                }
            }
            // With no attachments at all, the attachList key is left out of the body.
            if (saveJson.length() > 0) {
                json.put("attachList", saveJson);
            }
            Log.i(TAG, "--------json = " + json.toString());
            postJob(json);
            Log.i(TAG, "--------提交作业");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 已是网络地址、无需再上传的附件
    private List<MediaInfo> httpData = new ArrayList<>();

    /**
     * Entries whose path starts with "http" are kept unchanged in httpData; each other path
     * becomes a Task that Luban compresses. The tasks run one at a time, so files stays in input
     * order. After the last one, all files go up in one request, and then either the homework is
     * posted or the video upload follows with the image results.
     */
    private void jobCompressImages(List<MediaInfo> mediaInfos, MediaInfo videoInfo, File videoFile) {
        List<File> files = new ArrayList<>();
        LinkedList<Runnable> taskList = new LinkedList<>();
        // new Handler() binds to the looper of the calling thread, where each task is then
        // started.
        Handler handler = new Handler();
        // Cleared at the start of each run; setJobData reads it when building the body.
        httpData.clear();

        for (final MediaInfo info : mediaInfos) {
            if (info.getPath().startsWith("http")) {
                httpData.add(info);
            } else {
                class Task implements Runnable {
                    String path;

                    Task(String path) {
                        this.path = path;
                    }

                    @Override
                    public void run() {
                        Luban.with(BaseActivity.this)
                                .load(new File(path))
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        files.add(file);
                                        // Popping the shared queue is what chains the tasks. A
                                        // compression error stops the chain, so no upload starts
                                        // and the retry dialog shows.
                                        if (!taskList.isEmpty()) {
                                            Runnable runnable = taskList.pop();
                                            handler.post(runnable);
                                        } else {
                                            HttpManager.uploadImages(files, new SimpleResponseListener<String>() {
                                                @Override
                                                public void onSucceed(int what, Response<String> response) {
                                                    Log.i(TAG, "----onSucceed = " + response.get());
                                                    try {
                                                        List<UploadInfo> imageInfos = new Gson()
                                                                .fromJson(response.get(),
                                                                        new TypeToken<List<UploadInfo>>() {
                                                                        }.getType());
                                                        if (videoInfo == null) {
                                                            setJobData(imageInfos, null);
                                                        } else {
                                                            uploadJobVideo(imageInfos, videoInfo, videoFile);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        showUploadErrorDialog();
                                                    }
                                                }

                                                @Override
                                                public void onFailed(int what, Response<String> response) {
                                                    super.onFailed(what, response);
                                                    showUploadErrorDialog();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        showUploadErrorDialog();
                                    }
                                }).launch();
                    }
                }
                taskList.add(new Task(info.getPath()));
            }
        }
        if (taskList.size() > 0) {
            handler.post(taskList.pop());
        } else {
            // No local images: post at once, or upload the video alone when uploadJobFile set one
            // aside.
            if (jobVideoInfo == null) {
                setJobData(null, null);
            } else {
                uploadJobVideo(null, videoInfo, videoFile);
            }
        }
    }

    /**
     * Saves homework text only: action is fixed at 10 whatever actionType holds, and no attachList
     * is sent.
     */
    protected void postContent() {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", UeuxConstant.USER_ID);
            json.put("classTaskId", UeuxConstant.CLASS_TASK_ID);
            json.put("userId", UeuxConstant.USER_ID);
            json.put("taskId", UeuxConstant.TASK_ID);
            json.put("userType", UeuxConstant.USER_TYPE);
            json.put("action", 10);
            json.put("title", title);
            json.put("content", content);
            Log.i(TAG, "--------提交作业");
            postJob(json);
            Log.i(TAG, "--------json = " + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cover-then-video upload as uploadJobVideo, but every video result becomes a dynamic
     * entry with fileType 20 and the shared cover URL, sent through postDynamics.
     */
    private void uploadDynamicVideo(MediaInfo mediaInfo, File videoFile) {
        Bitmap bitmap = MediaUtils.getVideoThumbnail(mediaInfo.getPath(), Integer.valueOf(mediaInfo.getId()));
        HttpManager.uploadImages(videoFile, bitmap, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                Log.i(TAG, "----videoCoverUrl onSucceed = " + response.get());
                try {
                    List<UploadInfo> uploadInfos = new Gson().fromJson(response.get(), new TypeToken<List<UploadInfo>>() {
                    }.getType());
                    if (uploadInfos != null) {
                        // An empty cover list throws here and ends in the outer catch with the
                        // retry dialog.
                        String videoCoverUrl = uploadInfos.get(0).getUrl();
                        HttpManager.uploadVideo(videoFile, new SimpleResponseListener<String>() {
                            @Override
                            public void onSucceed(int what, Response<String> response) {
                                Log.i(TAG, "----onSucceed = " + response.get());
                                // Parse errors are only printed, so the null check below decides
                                // the outcome.
                                List<UploadInfo> uploadInfos = null;
                                try {
                                    uploadInfos = new Gson().fromJson(response.get(), new TypeToken<List<UploadInfo>>() {
                                    }.getType());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // An answer that is no list, or an empty one that would post no
                                // annex and still report success, shows the error dialog.
                                if (uploadInfos != null && !uploadInfos.isEmpty()) {
                                    try {
                                        JSONArray jsonArray = new JSONArray();
                                        for (UploadInfo info : uploadInfos) {
                                            JSONObject json = new JSONObject();
                                            json.put("classId", classId);
                                            json.put("bType", "20");
                                            json.put("fileType", 20);
                                            json.put("format", info.getSuffix());
                                            json.put("name", info.getFilename());
                                            json.put("size", info.getSize());
                                            json.put("url", info.getUrl());
                                            json.put("videoCoverUrl", videoCoverUrl);
                                            jsonArray.put(json);
                                        }
                                        Log.i(TAG, "--------postJson = " + jsonArray.toString());
                                        Log.i(TAG, "--------发布动态");
                                        postDynamics(jsonArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showUploadErrorDialog();
                                }
                            }

                            @Override
                            public void onFailed(int what, Response<String> response) {
                                showUploadErrorDialog();
                                Log.i(TAG, "----onFailed = " + response.toString());
                            }
                        });
                    } else {
                        showUploadErrorDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showUploadErrorDialog();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                super.onFailed(what, response);
                showUploadErrorDialog();
            }

            @Override
            public void onFinish(int what) {
                super.onFinish(what);
                bitmap.recycle();
            }
        });
    }

    /**
     * Path of the compressed video, set by compressVideo and read again by its worker thread.
     */
    private File compressVideoFile;

    /**
     * Reuses earlier output: the target sits in lexue/temp on external storage, named after the
     * source without ".mp4", so /sdcard/DCIM/clip.mp4 maps to .../lexue/temp/clip. If that file
     * exists, the success message goes out at once; otherwise a new thread compresses and renames
     * the output to that name. Either way the result reaches videoHandler, not this caller.
     */
    private void compressVideo(final int uploadType, final MediaInfo mediaInfo) {
        final String dir = Environment.getExternalStorageDirectory() + "/" + "lexue" + "/" + "temp";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // replace strips every ".mp4" in the name, not only a trailing one.
        compressVideoFile = new File(dir + "/" + new File(mediaInfo.getPath()).getName().replace(".mp4", ""));
        if (compressVideoFile.exists()) {
            Message message = new Message();
            message.what = COMPRESS_VIDEO_SUCCESS;
            message.obj = compressVideoFile.getPath();
            message.arg1 = uploadType;
            Bundle bundle = new Bundle();
            bundle.putParcelable(UeuxConstant.EXTRA_DATA, mediaInfo);
            message.setData(bundle);
            videoHandler.sendMessage(message);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This call blocks, so it runs off the main thread; the returned path is a
                        // file the library created in dir.
                        String filePath = SiliCompressor.with(BaseActivity.this).compressVideo(mediaInfo.getPath(), dir);
                        Log.i(TAG, "----compressVideo = " + filePath + "-----compressVideoFile = " + compressVideoFile);
                        File file = new File(filePath);
                        file.renameTo(compressVideoFile);
                        Message message = new Message();
                        message.what = COMPRESS_VIDEO_SUCCESS;
                        message.obj = compressVideoFile.getPath();
                        message.arg1 = uploadType;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(UeuxConstant.EXTRA_DATA, mediaInfo);
                        message.setData(bundle);
                        videoHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 在主线程中显示错误对话框
                        videoHandler.sendEmptyMessage(COMPRESS_VIDEO_ERROR);
                    }
                }
            }).start();
        }
    }


    /**
     * Copies in 1 KB chunks and then deletes the source, so it acts as a move; read returns -1 at
     * the end, which ends the loop. Any exception shows the retry dialog.
     */
    public void copySdcardFile(String fromFile, String toFile) {
        try {
            InputStream fosfrom = new FileInputStream(fromFile);
            OutputStream fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
            File file = new File(fromFile);
            file.delete();
        } catch (Exception e) {
            showUploadErrorDialog();
        }
    }

    /**
     * Same one-at-a-time Luban chain as jobCompressImages, without the remote split; when the
     * queue drains, all files go to uploadImage together. An empty list posts nothing.
     */
    private void compressImages(List<MediaInfo> mediaInfos) {
        List<File> files = new ArrayList<>();
        LinkedList<Runnable> taskList = new LinkedList<>();
        Handler handler = new Handler();

        for (final MediaInfo info : mediaInfos) {
            class Task implements Runnable {
                String path;

                Task(String path) {
                    this.path = path;
                }

                @Override
                public void run() {
                    Luban.with(BaseActivity.this)
                            .load(new File(path))
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(File file) {
                                    files.add(file);
                                    if (!taskList.isEmpty()) {
                                        Runnable runnable = taskList.pop();
                                        handler.post(runnable);
                                    } else {
                                        uploadImage(files);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showUploadErrorDialog();
                                }
                            }).launch();
                }
            }
            taskList.add(new Task(info.getPath()));
        }
        if (taskList.size() > 0) {
            handler.post(taskList.pop());
        }

    }

    /**
     * In single-image mode the first element of the answer is passed back as a JSON string;
     * otherwise each result becomes a dynamic entry with fileType 40. An answer that is not a JSON
     * array makes getAsJsonArray throw IllegalStateException, which ends in the catch.
     */
    private void uploadImage(List<File> files) {
        HttpManager.uploadImages(files, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                Log.i(TAG, "----onSucceed = " + response.get());
                try {
                    if (type == UeuxConstant.SINGLE_IMAGE) {
                        JsonArray jsonArray = new JsonParser().parse(response.get()).getAsJsonArray();
                        if (jsonArray.isJsonArray()) {
                            uploadSingeImageSuccess(jsonArray.get(0).getAsJsonObject().toString());
                        } else {
                            showUploadErrorDialog();
                        }
                    } else {
                        List<UploadInfo> uploadInfos = new Gson().fromJson(response.get(), new TypeToken<List<UploadInfo>>() {
                        }.getType());
                        if (uploadInfos != null) {
                            JSONArray saveJson = new JSONArray();
                            for (UploadInfo info : uploadInfos) {
                                JSONObject json = new JSONObject();
                                json.put("classId", classId);
                                json.put("bType", "20");
                                json.put("fileType", 40);
                                json.put("format", info.getSuffix());
                                json.put("name", info.getFilename());
                                json.put("size", info.getSize());
                                json.put("url", info.getUrl());
                                saveJson.put(json);
                            }
                            Log.i(TAG, "--------postJson = " + saveJson.toString());
                            Log.i(TAG, "--------发布动态");
                            postDynamics(saveJson);
                        } else {
                            showUploadErrorDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showUploadErrorDialog();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                super.onFailed(what, response);
                showUploadErrorDialog();
            }
        });
    }

    /**
     * Sends the URL to local listeners, closes this activity and broadcasts the unregister action.
     */
    protected void uploadSingeImageSuccess(String url) {
        dimissUploadDialog();
        sendSolaImageBroadcast(url);
        finish();
        sendFinishBroadcast();
        Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show();
    }

    private void postDynamics(JSONArray jsonArray) {
        HttpManager.postDynamics(jsonArray, new SimpleResponseListener<JSONObject>() {
            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                super.onSucceed(what, response);
                Log.i(TAG, "----postDynamics onSucceed = " + response.get());
                try {
                    // Success is only errCode 10000 under "state"; any other code shows the retry
                    // dialog, and a missing field throws JSONException, which does the same.
                    if (response.get().getJSONObject("state").getInt("errCode") == 10000) {
                        dimissUploadDialog();
                        sendSaveBroadcast();
                        sendFinishBroadcast();
                        // Closes every activity ScreenManager holds, this one included.
                        screenManager.popAllActivitys();
                        Toast.makeText(BaseActivity.this, "动态发布成功", Toast.LENGTH_SHORT).show();
                    } else {
                        showUploadErrorDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showUploadErrorDialog();
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                super.onFailed(what, response);
                showUploadErrorDialog();
            }

            @Override
            public void onFinish(int what) {
                super.onFinish(what);
            }
        });
    }

    /**
     * Uses the same success test as postDynamics but broadcasts ACTION_JOB instead of a save; the
     * toast follows actionType, and any value but 10 is reported as submitted.
     */
    private void postJob(JSONObject json) {
        HttpManager.postJob(json, new SimpleResponseListener<JSONObject>() {
            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                super.onSucceed(what, response);
                Log.i(TAG, "----postJob onSucceed = " + response.get());
                try {
                    if (response.get().getJSONObject("state").getInt("errCode") == 10000) {
                        dimissUploadDialog();
                        sendJobBroadcast();
                        sendFinishBroadcast();
                        screenManager.popAllActivitys();
                        if (actionType == 10) {
                            Toast.makeText(BaseActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BaseActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        showUploadErrorDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showUploadErrorDialog();
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                super.onFailed(what, response);
                showUploadErrorDialog();
            }

            @Override
            public void onFinish(int what) {
                super.onFinish(what);
            }
        });
    }

    /**
     * Local broadcasts reach only receivers registered through LocalBroadcastManager in this app's
     * process; this one carries the URL under EXTRA_DATA.
     */
    protected void sendSolaImageBroadcast(String url) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(UeuxConstant.ACTION_LOCAL_SOLA_IMAGE);
        intent.putExtra(UeuxConstant.EXTRA_DATA, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    protected void sendSaveBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(UeuxConstant.ACTION_LOCAL_SAVE);
        localBroadcastManager.sendBroadcast(intent);
    }

    protected void sendEditBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(UeuxConstant.ACTION_LOCAL_EDIT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after every successful post and every successful single-image upload.
     */
    protected void sendFinishBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(UeuxConstant.ACTION_LOCAL_UNREGISTER);
        localBroadcastManager.sendBroadcast(intent);
    }

    protected void sendJobBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(UeuxConstant.ACTION_JOB);
        localBroadcastManager.sendBroadcast(intent);
    }

    // 需要提交的作业集合
    private List<MediaInfo> jobMediaInfos = new ArrayList<>();

    // 打开pdf
    protected void openPDF(String title, String url) {
        // Downloads are cached under lexue/temp, named by the URL-safe Base64 of the URL (one line,
        // no slash), so the same URL opens the stored copy without downloading it again.
        Intent intent;
        // The same lexue/temp folder that compressVideo uses.
        String dir = Environment.getExternalStorageDirectory() + "/" + "lexue" + "/" + "temp";
        String fileName = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP).replace(" ", "");
        File file = new File(dir + "/" + fileName);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            intent = new Intent();
            // The viewer is started by class name inside this app and given the file URI as data.
            intent.setClassName(BaseActivity.this, "com.artifex.mupdfdemo.MuPDFActivity");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } else {
            DownloadRequest request = new DownloadRequest(url, RequestMethod.GET, dir, fileName, true, true);
            DownloadQueue queue = NoHttp.newDownloadQueue();
            // The upload dialog also serves as the download spinner: it shows on start and is
            // dismissed on error or finish. On finish the saved path opens in the same viewer.
            queue.add(0, request, new SimpleDownloadListener() {
                @Override
                public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                    showUploadDialog();
                }

                @Override
                public void onProgress(int what, int progress, long fileCount, long speed) {

                }

                @Override
                public void onDownloadError(int what, Exception exception) {
                    super.onDownloadError(what, exception);
                    dimissUploadDialog();
                    showToast("下载失败");
                }

                @Override
                public void onFinish(int what, String filePath) {
                    dimissUploadDialog();
                    Uri uri = Uri.fromFile(new File(filePath));
                    Intent intent = new Intent();
                    intent.setClassName(BaseActivity.this, "com.artifex.mupdfdemo.MuPDFActivity");
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        }
    }
}
