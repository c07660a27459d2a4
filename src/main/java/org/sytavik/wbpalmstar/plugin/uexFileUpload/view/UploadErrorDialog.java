package org.sytavik.wbpalmstar.plugin.uexFileUpload.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Tells that an upload failed; its one button runs it again.
 */
public class UploadErrorDialog extends Dialog {

    private TextView tvContent;
    private TextView tvReUpload;

    public UploadErrorDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_dialog_confirm"));
        findViewById(EUExUtil.getResIdID("tv_cancel")).setVisibility(View.GONE);
        tvContent = findViewById(EUExUtil.getResIdID("tv_message"));
        tvContent.setText("上传失败");
        tvReUpload = findViewById(EUExUtil.getResIdID("tv_ok"));
        tvReUpload.setText("重新上传");
    }

    public void setContentText(String text) {
        tvContent.setText(text);
    }

    public void setUploadText(String text) {
        tvReUpload.setText(text);
    }

    public View getReUpload() {
        return tvReUpload;
    }
}
