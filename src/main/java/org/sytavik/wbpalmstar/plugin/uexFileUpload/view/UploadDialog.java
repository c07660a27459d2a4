package org.sytavik.wbpalmstar.plugin.uexFileUpload.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Shown while files are compressed, uploaded or downloaded.
 */
public class UploadDialog extends Dialog {

    public UploadDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EUExUtil.getResLayoutID("ueuxfileupload_dialog_upload"));
    }
}
