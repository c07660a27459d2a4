/*
 * Holds shared keys and codes: intent extra names, file-type and navigation codes, activity
 * request codes, broadcast action strings, process-wide mutable session values and relative HTTP
 * API paths. Only constants and static fields live here, and the block comments separate the
 * groups.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

public class UeuxConstant {


    /**
     * 创建作业/编辑作业相关数据存储
     */
    public static final String EXTRA_INFO = "extra_info";
    public static final String EXTRA_MAX_SELECT_NUM = "extra_max_select_num";
    public static final String EXTRA_DATA = "extra_data";

    /**
     * 作业预览数据存储
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CONTENT = "extra_content";

    /**
     * 作业预览，视频播放相关
     */
    public static final String EXTRA_DURATION = "extra_duration";
    public static final String EXTRA_INDEX = "extra_index";
    public static final String EXTRA_HAS_VIDEO = "extra_has_video";

    /**
     * 文件类型
     *
     * @value  EXTRA_TYPE,int
     */
    public static final String EXTRA_TYPE = "extra_type";
    //图片
    public static final int IMAGE = 0;
    //视频
    public static final int VIDEO = 1;
    //图片 + 视频
    public static final int IMAGE_VIDEO = 2;
    //single image
    public static final int SINGLE_IMAGE = 3;
    //h5预览
    public static final int H5_PREVIEW = 4;



    /**
     * 跳转
     */
    public static final int UPLOAD_JOB = 5;
    /**
     * Navigation codes 5 to 8 follow the file-type codes 0 to 4, so no value appears in both sets.
     */
    public static final int UPLOAD_JOB_VIDEO_PREVIEW = 6;
    public static final int UPLOAD_JOB_IMAGE = 7;
    public static final int UPLOAD_JOB_VIDEO = 8;


    /**
     * 和Activity接收结果请求code保持一致
     */
    public static int REQUEST_CODE_UPLOAD_JOB = 1000;
    /**
     * Neither request code is final; this one is computed once at class load as 1001 and does not
     * follow later changes to REQUEST_CODE_UPLOAD_JOB.
     */
    public static int REQUEST_CODE_UPLOAD_JOB_PREVIEW = REQUEST_CODE_UPLOAD_JOB + 1;

    /**
     * action
     */
    public static final String ACTION_JOB = "org.sytavik.wbpalmstar.plugin.uexFileUpload.submit.job";
    public static final String ACTION_LOCAL_SAVE = "org.sytavik.wbpalmstar.plugin.uexFileUpload.save";
    public static final String ACTION_LOCAL_UNREGISTER = "org.sytavik.wbpalmstar.plugin.uexFileUpload.unregister";
    public static final String ACTION_LOCAL_EDIT = "org.sytavik.wbpalmstar.plugin.uexFileUpload.update";
    public static final String ACTION_LOCAL_SOLA_IMAGE = "org.sytavik.wbpalmstar.plugin.uexFileUpload.solaimage";

    /**
     * constant
     */
    public static String HOST = "";
    /**
     * These are non-final statics shared by all code in the process; each starts as an empty
     * string and keeps whatever value was last assigned.
     */
    public static String TOKEN = "";
    public static String CLASS_ID = "";
    public static String USER_ID = "";
    public static String CLASS_TASK_ID = "";
    public static String TASK_ID = "";
    public static String USER_TYPE = "";

    //水印数据
    public static String WATER_MARK = "";


    /**
     * http api
     */
    public static final String SAVE = "/api/class/annex/save";//保存答案API
    /**
     * Every path starts with a slash and has no host part.
     */
    public static final String UPLOAD_IMAGE = "/user/upload/image";//上传图片API
    public static final String JOB = "/api/task/save";//提交作业API
    /**
     * Takes four %s placeholders, filled in order by String.format; GET_FILE_TOKEN below takes
     * one.
     */
    public static final String DRAFT = "/api/task/draft/%s/%s/%s/%s";//获取草稿箱内容API
    public static final String UPLOAD_VIDEO = "/user/upload/video";//上传视频API
    public static final String DEL = "/api/class/annex/delete";//删除图片或视频
    public static final String EDIT = "/api/class/annex/update";//编辑图片API（裁剪、马赛克）
    public static final String GET_FILE_TOKEN = "/api/v1/files/%s/token";//获取文件 token



}
