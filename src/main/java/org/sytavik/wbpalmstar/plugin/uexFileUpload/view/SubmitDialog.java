package org.sytavik.wbpalmstar.plugin.uexFileUpload.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Asks before a job is submitted.
 */
public class SubmitDialog extends Dialog {

    private TextView tvOk;

    public SubmitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_dialog_confirm"));
        ((TextView) findViewById(EUExUtil.getResIdID("tv_message"))).setText("确定提交作业吗？提交后不能修改");
        tvOk = findViewById(EUExUtil.getResIdID("tv_ok"));
        tvOk.setText("提交");
        findViewById(EUExUtil.getResIdID("tv_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public View getOKView() {
        return tvOk;
    }
}
