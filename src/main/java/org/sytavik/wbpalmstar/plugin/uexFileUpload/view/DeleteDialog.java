package org.sytavik.wbpalmstar.plugin.uexFileUpload.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Asks before the checked annexes are deleted.
 */
public class DeleteDialog extends Dialog {

    private TextView tvMessage;
    private TextView tvOk;

    public DeleteDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_dialog_confirm"));
        tvMessage = findViewById(EUExUtil.getResIdID("tv_message"));
        tvOk = findViewById(EUExUtil.getResIdID("tv_ok"));
        tvOk.setText("删除");
        findViewById(EUExUtil.getResIdID("tv_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(int count) {
        tvMessage.setText("确定删除选中的" + count + "个文件吗？");
    }

    public TextView getTvOk() {
        return tvOk;
    }
}
